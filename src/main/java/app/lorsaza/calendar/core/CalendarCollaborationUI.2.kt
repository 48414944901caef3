/*
 * Renders the shared lists and meal planning workspace for the household in the current snapshot,
 * choosing the lists or meals layout from the view string. Records are read once from the
 * snapshot, stripped of deleted entries, then split by kind into lists, items, recipes, meals and
 * batch receipts. Filter, draft and paging state is remembered per household id, so switching
 * households resets it. Edits go out through onEdit or the model, and the replica outbox drives
 * the pending markers, failure panels and reorder gating shown at the end.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CalendarCollaborationWorkspace(
    model: CalendarModel,
    state: CalendarState,
    view: String,
    onEdit: (String, CalendarRecord?, JsonObject?) -> Unit,
    selectedListId: String = "",
    anchorDate: LocalDate? = null,
) {
    // Nothing is drawn until a snapshot exists; every later step reads household, members and
    // records from it.
    val snapshot = state.snapshot ?: return
    val collaborationId = snapshot.household.id
    val canWrite = model.collabWrite(state)
    // Keyed on household and view, so it starts false again whenever either changes; in display
    // mode it decides whether the filter rows, editors and receipts appear.
    var toolbarHostedGeometry by remember(collaborationId, view) {
        mutableStateOf(false)
    }
    val displayMode = model.isSharedDisplay()
    // Later remember blocks are keyed on this list, so lists, recipes, items and categories are
    // only recomputed when the snapshot's record list changes.
    val activeRecords = remember(snapshot.records) { snapshot.records.filterNot { it.deleted } }
    val lists = remember(activeRecords) {
        activeRecords.filter { it.kind == "list" }
            .sortedWith(calendarCollaborationOrder)
    }
    val recipeRecords =
        remember(activeRecords) { activeRecords.filter { it.kind == "recipe" } }
    val outbox = model.replica?.outbox ?: emptyList()
    // Ids of entities that still have queued operations; DisplayMealWeek receives it to mark meals
    // awaiting sync.
    val collaborationPending = outbox.map(LocalOperation::entityId).toSet()
    // Re-keyed on selectedListId, so a new selection from the caller replaces whatever chip the
    // user picked locally.
    var selectedId by remember(collaborationId, selectedListId) { mutableStateOf(selectedListId) }
    var itemDraft by remember(collaborationId) { mutableStateOf("") }
    var categoryDraft by remember(collaborationId) { mutableStateOf("") }
    var ownerDraft by remember(collaborationId) { mutableStateOf("") }
    val householdMemberIds = remember(snapshot.members) { snapshot.members.map { it.id }.toSet() }
    // A stale owner id falls back to no filter: if ownerDraft holds a member who has since left,
    // it is not in householdMemberIds and the result is "", so all lists show.
    val activeOwnerFilter = ownerDraft.takeIf { it == "unassigned" || it in householdMemberIds }.orEmpty()
    val categories = remember(lists) {
        // Duplicates are dropped case-insensitively, keeping the first spelling seen, so
        // "Groceries" and "groceries" yield one chip; the survivors are then sorted with ordinary
        // case-sensitive String order.
        lists.map { collabText(it.data, "category") }.filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }.sorted()
    }
    // A category that no list carries any more clears the filter instead of hiding every list.
    val activeCategoryFilter = categoryDraft.takeIf { it in categories }.orEmpty()
    // Search text only applies in the lists view; in the meals view the query is empty and
    // filtering is skipped below.
    val query = if (view == "lists") itemDraft.trim() else ""
    // Items are grouped by their listId field, so an item whose listId is blank groups under ""
    // and never matches a list.
    val itemsByList = remember(activeRecords) {
        activeRecords.filter { it.kind == "item" }.groupBy { collabText(it.data, "listId") }
    }
    // A list passes only when all three hold: owner filter, category (compared ignoring case), and
    // the query matching either the list itself or at least one of its items.
    val filtered = if (view != "lists") lists else lists.filter { record ->
        val owners = calendarListMemberIds(record.data)
        val localOwnerMatch = when {
            activeOwnerFilter == "" -> true
            // "Unassigned" lists have no owner who is still a household member
            activeOwnerFilter == "unassigned" -> owners.none { it in householdMemberIds }
            else -> activeOwnerFilter in owners
        }
        localOwnerMatch && (activeCategoryFilter.isEmpty() || collabText(
            record.data,
            "category"
        ).equals(activeCategoryFilter, true)) &&
                (matchesList(query, record) || itemsByList[record.id].orEmpty()
                    .any { matchesItem(query, it) })
    }
    // When the chosen list is filtered out, selection falls to the first visible list; with no
    // visible lists it is null and no panel is shown.
    val selectedList = filtered.firstOrNull { it.id == selectedId } ?: filtered.firstOrNull()
    // Items of the selected list, or empty when nothing is selected or the list has no items.
    val booleanSelected = selectedList?.id?.let(itemsByList::get).orEmpty()
    // Hidden item ids are forgotten whenever the selected list changes.
    var hiddenItems by remember(collaborationId, selectedList?.id) { mutableStateOf(setOf<String>()) }
    // Only a shared display whose configuration hides completed lists starts on "Remaining";
    // keying on this flag resets the choice when that setting flips.
    val sharedCompletedHidden =
        displayMode && model.displayState?.configuration?.hideCompletedLists == true
    var sharedCompletedFilter by remember(collaborationId, sharedCompletedHidden) {
        mutableStateOf(if (sharedCompletedHidden) "Remaining" else "All")
    }
    var editingName by remember(collaborationId) {
        mutableStateOf("")
    }
    // The editor works on the list being renamed, else the selected list, else "new".
    val editorTarget = editingName.ifEmpty { selectedList?.id ?: "new" }
    var renameText by remember(collaborationId) { mutableStateOf(calendarText("New list")) }
    var renameError by remember(collaborationId) {
        mutableStateOf("")
    }
    // Reset to 100 whenever household, view or selected list changes.
    var guideSteps by remember(collaborationId, view, selectedList?.id) { mutableStateOf(100) }
    // Pages the list chips: 250 filtered lists show 100, then 200 after one "Show more", then all
    // 250, at which point the button disappears.
    var recordExpanded by remember(collaborationId) { mutableStateOf(100) }
    var collaborationPreview by remember(collaborationId) {
        mutableStateOf<CollaborationPreview?>(null)
    }
    var recordRecipe by remember(collaborationId) {
        mutableStateOf<CalendarRecord?>(null)
    }
    // Without an anchor date, today is the current instant converted to the household's time zone,
    // not the device's.
    val today = anchorDate ?: CalendarZones.local(Instant.now(), snapshot.household.timeZone).toLocalDate()
    val presentation = LocalCalendarPresentation.current
    // Derived from today and the presentation's first day of the week; keyed on firstDay, so
    // changing that preference snaps back to the current week, while arrow navigation survives
    // recomposition.
    var weekStart by remember(collaborationId, presentation.firstDay) {
        mutableStateOf(
            LocalDate.parse(
                CalendarPresentationPolicy.weekStart(
                    today.toString(),
                    presentation.firstDay
                )
            )
        )
    }
    val startDate = weekStart
    // Defaults to the week after weekStart and is reset each time weekStart moves, since startDate
    // is a key.
    var mealWeek by remember(collaborationId, startDate) { mutableStateOf(weekStart.plusDays(7).toString()) }
    var recipes by remember(collaborationId) { mutableStateOf(false) }
    // Reordering is only offered while no collaboration batch is still waiting to sync
    val batchReady =
        canWrite && !state.offline && !state.busy && outbox
            .none { it.kind == "collaborationBatch" && it.status == "pending" }
    // Any rename error is shown first, mapped through calendarErrorText and drawn in the theme's
    // error colour.
    renameError.takeIf(String::isNotEmpty)
        ?.let {
            Text(
                calendarErrorText(it),
                color = MaterialTheme.colorScheme.error
            )
        }
    if (view == "lists") {
        // In display mode the toolbar is asked to host listControls; its Boolean result decides
        // whether the controls are instead drawn inline in the Row below.
        val toolbarHost =
            if (displayMode) CalendarReferenceToolbar { listControls() } else false
        if (!displayMode)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Text(
                    calendarText("Shared lists"),
                    style = MaterialTheme.typography.titleLarge
                )
                // The "+" button appears only with write access and opens the editor for a new
                // list, passing no record and no data.
                if (canWrite) TextButton({
                    onEdit(
                        "list",
                        null,
                        null
                    )
                }) { Text("+") }
            }
        else if (!toolbarHost)
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                listControls()
            }
        // Search and filter rows need at least one list; in display mode they also need
        // toolbarHostedGeometry.
        if (lists.isNotEmpty()) {
            if (!displayMode || toolbarHostedGeometry) {
                CollaborationSearchField(
                    itemDraft,
                    { itemDraft = it },
                    calendarText("Search lists and items")
                )
                Row(
                    Modifier
                        .testTag("collaboration-list-members")
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // "All" is selected whenever the effective owner filter is empty, including
                    // when a stale member id was discarded.
                    FilterChip(
                        activeOwnerFilter.isEmpty(),
                        { ownerDraft = "" },
                        label = { Text("All") })
                    FilterChip(
                        activeOwnerFilter == "unassigned",
                        { ownerDraft = "unassigned" },
                        label = { Text("Unassigned") })
                    // One chip per household member, in snapshot order, each with its own
                    // accessibility description.
                    snapshot.members.forEach { member ->
                        FilterChip(
                            activeOwnerFilter == member.id,
                            { ownerDraft = member.id },
                            label = { Text(member.name) },
                            modifier = Modifier.calendarDescription("Filter member {0}", listOf(member.name)))
                    }
                }
                // The category row is omitted entirely when no list has a non-blank category.
                if (categories.isNotEmpty()) Row(
                    Modifier
                        .testTag("collaboration-list-categories")
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    FilterChip(
                        activeCategoryFilter.isEmpty(),
                        { categoryDraft = "" },
                        label = { Text("All") })
                    categories.forEach { category ->
                        FilterChip(
                            activeCategoryFilter == category,
                            { categoryDraft = category },
                            label = { Text(category) })
                    }
                }
            }
            val visibleLists = filtered.take(recordExpanded)
            val visibleIds = visibleLists.map { it.id }
            // Plain map shared by every chip's reorder modifier; writes to it do not trigger
            // recomposition, and it lives as long as the household id.
            val reorderBounds = remember(collaborationId) { mutableMapOf<String, Float>() }
            Row(
                Modifier
                    .testTag("collaboration-list-selector")
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Keying by record id keeps each chip's remembered onMove and modifier state with
                // its record when the order changes.
                visibleLists.forEach { record ->
                    key(record.id) {
                        /**
                         * Rebuilt when batchReady, model or record change; the mover passes its
                         * own id plus the anchor id and whether to drop after it.
                         */
                        val onMove = remember(batchReady, model, record) {
                            { anchor: String, after: Boolean -> reorder(record.id, anchor, after) }
                        }
                        FilterChip(
                            selectedList?.id == record.id,
                            { selectedId = record.id },
                            label = { Text(collabText(record.data, "title")) },
                            modifier = Modifier
                                .testTag("collaboration-list-${record.id}")
                                .calendarListReorder(record.id, visibleIds, reorderBounds, true, batchReady, onMove)
                                .collaborationMoveActions(record, visibleIds, batchReady, onMove)
                        )
                    }
                }
            }
            // Appears only while some filtered lists are beyond the current page size.
            if (filtered.size > visibleLists.size) TextButton({ recordExpanded += 100 }) {
                Text(calendarText("Show more"))
            }
        }
        // A selected list wins; otherwise an empty workspace shows "No lists yet" and a workspace
        // whose filters exclude every list shows "No matching lists".
        if (selectedList != null) CollaborationCard { listPanel() }
        else if (lists.isEmpty()) {
            if (displayMode) {
                // With toolbarHostedGeometry the surface is 260dp; otherwise an 800dp screen gives
                // 700dp with a hosted toolbar or 630dp without, and a 400dp screen gives 300dp,
                // raised to the 360dp floor.
                val surfaceHeight = if (toolbarHostedGeometry) 260
                else (LocalConfiguration.current.screenHeightDp - if (toolbarHost) 100 else 170).coerceAtLeast(360)
                Surface(
                    Modifier
                        .fillMaxWidth()
                        .height(surfaceHeight.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White
                ) { Text(calendarText("No lists yet")) }
            } else CollaborationCard { Text(calendarText("No lists yet")) }
        } else Text(calendarText("No matching lists"))
        // The list editor follows the same display-mode gate as the filter rows.
        if (!displayMode || toolbarHostedGeometry) CollaborationCard { listEditor() }
    } else {
        // Meal tab and menu state are remembered per household and exist only while the meals view
        // is shown.
        var mealTab by remember(collaborationId) { mutableStateOf("week") }
        var mealMenuExpanded by remember(collaborationId) { mutableStateOf(false) }
        var mealActionsExpanded by remember(collaborationId) { mutableStateOf(false) }
        // Same hosting rule as the lists view, using mealControls.
        val toolbarHost =
            if (displayMode) CalendarReferenceToolbar { mealControls() } else false
        if (displayMode) {
            if (!toolbarHost)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    mealControls()
                }
        } else FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            mealTabs()
        }
        // In display mode the week grid always shows, whatever tab is stored.
        if (displayMode || mealTab == "week") {
            if (!displayMode)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The arrows move a whole week; because mealWeek is keyed on startDate, each
                    // move also resets it to the following week.
                    TextButton({ weekStart = weekStart.minusDays(7) }) { Text("‹") }
                    Text(
                        CalendarPresentationPolicy.civilDate(weekStart.toString(), presentation.locale),
                        style = MaterialTheme.typography.titleMedium
                    )
                    TextButton({ weekStart = weekStart.plusDays(7) }) { Text("›") }
                }
            // Receives only meal records, plus the pending ids and the toolbar result that the
            // shown code computed above.
            DisplayMealWeek(
                weekStart,
                activeRecords.filter { it.kind == "meal" },
                collaborationPending,
                canWrite,
                onEdit,
                displayMode,
                today,
                toolbarHost
            )
            // Null when no preferences record exists; the panel receives that null as is.
            val mealPreferences = activeRecords.firstOrNull { it.kind == "mealPreferences" }
            if (!displayMode || toolbarHostedGeometry) {
                CollaborationCard { mealPreferencesPanel(mealPreferences) }
                CollaborationCard { copyWeekPanel() }
            }
        }
        // In display mode the explore and recipes tabs open a full-screen dialog, and dismissing
        // it returns to the week tab; elsewhere the recipe pages render inline for any tab other
        // than week.
        if (displayMode && mealTab in listOf("explore", "recipes"))
            CalendarDialog(
                { mealTab = "week" },
                DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
            ) { recipePages() }
        else if (!displayMode && mealTab != "week") recipePages()
    }
    // Items and meals whose parent record never reached the server, latest attempt per entity
    outbox.filter { it.kind in listOf("item", "meal") && it.errorCode == "parent_not_created" }
        .groupBy { it.entityId }.values.map { it.last() }
        .forEach { operation -> CollaborationCard { parentMissingPanel(operation) } }
    // Every queued collaboration batch gets a panel, whatever its status.
    outbox.filter { it.kind == "collaborationBatch" }
        .forEach { operation -> CollaborationCard { batchPanel(operation) } }
    // Receipts are batch records; in the meals view only shopping and copy-week actions qualify,
    // then the eight with the greatest createdAt string, compared as text, are shown.
    if (!displayMode || toolbarHostedGeometry)
        activeRecords.filter {
            it.kind == "collaborationBatch" && (view != "meals" || collabText(it.data, "action") in listOf(
                "shopping",
                "copy-week"
            ))
        }
            .sortedByDescending { collabText(it.data, "createdAt") }
            .take(8)
            .forEach { receipt ->
                CollaborationCard(Modifier.testTag("collaboration-receipt-${receipt.id}")) { receiptPanel(receipt) }
            }
    // Shown under the workspace whenever the state reports offline.
    if (state.offline) Text(calendarText("Offline: item edits and meal planning are saved locally. Batch previews and undo need a connection."))
    // While state.busy is true, dismiss requests are ignored and the preview stays open.
    collaborationPreview?.let { preview ->
        CalendarEditorDialog(
            true,
            onDismissRequest = { if (!state.busy) collaborationPreview = null },
            title = { previewTitle(preview) },
            text = { previewBody(preview, presentation) },
            confirmButton = { previewConfirm(preview) },
            dismissButton = { previewDismiss() },
        )
    }
}
