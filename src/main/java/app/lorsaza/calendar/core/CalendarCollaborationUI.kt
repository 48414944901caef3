/*
 * Holds the collaboration screen's shared pieces: meal slot names, starter recipes, readers for a
 * record's JSON data, the write-permission check and a full-width card. collaborationMoveActions
 * turns a record's place in an ordered id list into accessibility actions, so screen-reader users
 * can reorder or remove records without dragging.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal val calendarMealSlots = listOf("breakfast", "lunch", "dinner", "snack")
/**
 * Each starter recipe pairs ingredient names with amounts and uses one of the meal slot names
 * above.
 */
internal val calendarStarterRecipes = listOf(
    CalendarStarterRecipe("Berry oatmeal", "Cook oats in milk and top with fresh berries.", listOf("Rolled oats" to "1 cup", "Milk" to "2 cups", "Mixed berries" to "1 cup"), "breakfast", R.drawable.calendar_recipe_0),
    CalendarStarterRecipe("Lemon chickpea salad", "Toss chickpeas, chopped vegetables, lemon juice and olive oil.", listOf("Chickpeas" to "400 g", "Cucumber" to "1", "Cherry tomatoes" to "200 g", "Lemon" to "1", "Olive oil" to "2 tbsp"), "lunch", R.drawable.calendar_recipe_1),
    CalendarStarterRecipe("Roasted vegetable pasta", "Roast vegetables until tender and toss with cooked pasta and olive oil.", listOf("Penne" to "300 g", "Bell peppers" to "2", "Zucchini" to "1", "Red onion" to "1", "Olive oil" to "2 tbsp"), "dinner", R.drawable.calendar_recipe_2)
)
internal fun collabText(data: JsonObject, key: String, fallback: String = ""): String = CalendarCollaborationPolicy.text(data, key, fallback)
/**
 * A missing or non-array memberIds value gives an empty list; elements that are not primitives, or
 * are JSON null, are dropped.
 */
fun calendarListMemberIds(data: JsonObject): List<String> = (data["memberIds"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
/** Shared data may be edited from a shared display or by a signed-in household member who is not a viewer. */
internal fun collabWrite(model: CalendarModel, state: CalendarState): Boolean = model.canEditSharedDisplay || (state.user != null && state.snapshot?.household?.role != "viewer")
@Composable internal fun CollaborationCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = Card(modifier = modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CalendarDesign.surface)) { content() }
private fun Modifier.collaborationMoveActions(record: CalendarRecord, ids: List<String>, canMove: Boolean, move: (String, Boolean) -> Unit, remove: (() -> Unit)? = null): Modifier {
    val title = collabText(record.data, "title")
    val index = ids.indexOf(record.id)
    val actions = buildList {
        // Each action passes the neighbour's id, not the record's own, with true for down and
        // false for up; the first id gets no up action and the last no down action.
        if (canMove) { ids.getOrNull(index - 1)?.let { add(CustomAccessibilityAction(calendarText("Move {0} up", listOf(title))) { move(it, false); true }) }; ids.getOrNull(index + 1)?.let { add(CustomAccessibilityAction(calendarText("Move {0} down", listOf(title))) { move(it, true); true }) } }
        // Returning true reports the action as handled.
        remove?.let { add(CustomAccessibilityAction(calendarText("Remove {0}", listOf(title))) { it(); true }) }
    }
    // With no actions the receiver is returned unchanged, so no empty semantics block is added.
    return if (actions.isEmpty()) this else semantics { customActions = actions }
}
/*
 * Renders the shared lists and meal planning workspace for the household in the current snapshot,
 * choosing the lists or meals layout from the view string. Records are read once from the
 * snapshot, stripped of deleted entries, then split by kind into lists, items, recipes, meals and
 * batch receipts. Filter, draft and paging state is remembered per household id, so switching
 * households resets it. Edits go out through onEdit or the model, and the replica outbox drives
 * the pending markers, failure panels and reorder gating shown at the end.
 */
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
    val canWrite = collabWrite(model, state)
    // Keyed on household and view, so it starts false again whenever either changes; in display
    // mode it decides whether the filter rows, editors and receipts appear.
    val displayTools = remember(collaborationId, view) {
        mutableStateOf(false)
    }
    var toolbarHostedGeometry by displayTools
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
    val editingState = remember(collaborationId) {
        mutableStateOf("")
    }
    var editingName by editingState
    // The editor works on the list being renamed, else the selected list, else "new".
    val editorTarget = editingName.ifEmpty { selectedList?.id ?: "new" }
    val renameState = remember(collaborationId) { mutableStateOf(calendarText("New list")) }
    val renameErrorState = remember(collaborationId) {
        mutableStateOf<String?>("")
    }
    var renameError by renameErrorState
    // Reset to 100 whenever household, view or selected list changes.
    val guideSteps = remember(collaborationId, view, selectedList?.id) { mutableStateOf(100) }
    // Pages the list chips: 250 filtered lists show 100, then 200 after one "Show more", then all
    // 250, at which point the button disappears.
    var recordExpanded by remember(collaborationId) { mutableStateOf(100) }
    val previewState = remember(collaborationId) {
        mutableStateOf<CollaborationPreview?>(null)
    }
    var collaborationPreview by previewState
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
    val weekState = remember(collaborationId, presentation.firstDay) {
        mutableStateOf(
            LocalDate.parse(
                CalendarPresentationPolicy.weekStart(
                    today.toString(),
                    presentation.firstDay
                )
            )
        )
    }
    var weekStart by weekState
    // Defaults to the week after weekStart and is reset each time weekStart moves, since weekStart
    // is a key.
    val mealWeek = remember(collaborationId, weekStart) { mutableStateOf(weekStart.plusDays(7).toString()) }
    val recipes = remember(collaborationId) { mutableStateOf(false) }
    // Reordering is only offered while no collaboration batch is still waiting to sync
    val batchReady =
        canWrite && !state.offline && !state.busy && outbox
            .none { it.kind == "collaborationBatch" && it.status == "pending" }
    // The workspace's parts, bound to the state above. reviewId names the batch a shown preview
    // reviews again; the list panel, cards and preview dialog share it with the preview state.
    val reviewId = remember(collaborationId) { mutableStateOf<String?>(null) }
    val listControls = CalendarReferenceToolbarListControls(displayTools)
    val listPanel: @Composable ColumnScope.() -> Unit = {
        CollaborationListPanel(model, selectedList!!, booleanSelected, hiddenItems, { hiddenItems = hiddenItems + it }, canWrite, batchReady, onEdit, displayMode, sharedCompletedFilter) { sharedCompletedFilter = it }
    }
    val listEditor: @Composable ColumnScope.() -> Unit = {
        listEditor(editorTarget, renameState, canWrite, activeRecords, onEdit, lists, editingState, reviewId, model, previewState, state, collaborationPending)
    }
    val copyWeekPanel: @Composable ColumnScope.() -> Unit = {
        copyWeekPanel(mealWeek, weekState, reviewId, model, previewState, recipes, renameErrorState, canWrite, state)
    }
    val parentMissingPanel: @Composable ColumnScope.(LocalOperation) -> Unit = { operation -> recoverSavedCardContent(operation, onEdit, canWrite, state)(this) }
    val batchPanel: @Composable ColumnScope.(LocalOperation) -> Unit = { operation -> batchPanel(operation, reviewId, model, previewState, activeRecords, canWrite, state) }
    val receiptPanel: @Composable ColumnScope.(CalendarRecord) -> Unit = { record -> receiptPanel(record, model, canWrite, state, collaborationPending) }
    // Any rename error is shown first, mapped through calendarErrorText and drawn in the theme's
    // error colour.
    renameError?.takeIf(String::isNotEmpty)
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
                            { anchor: String, after: Boolean -> reorder(batchReady, model, record.id, anchor, after) }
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
        val mealTabState = remember(collaborationId) { mutableStateOf("week") }
        var mealTab by mealTabState
        val mealMenuExpanded = remember(collaborationId) { mutableStateOf(false) }
        val mealActionsExpanded = remember(collaborationId) { mutableStateOf(false) }
        // The meal parts: the toolbar's controls, the phone's tabs, the preferences card and the
        // recipe pages, whose shopping chips pick a list (the first one until another is picked).
        val mealControls = CalendarReferenceToolbarMealControls(displayMode, mealMenuExpanded, mealTabState, weekState, presentation, mealActionsExpanded, displayTools, canWrite, onEdit, recipeRecords)
        val mealTabs: @Composable FlowRowScope.() -> Unit = {
            listOf("week" to "Meal week", "explore" to "Explore", "recipes" to "Family recipes").forEach { (tab, label) ->
                FilterChip(mealTab == tab, { mealTab = tab }, label = { Text(calendarText(label)) }, modifier = Modifier.testTag("collaboration-meal-tab-$tab"))
            }
        }
        val mealPreferencesPanel: @Composable ColumnScope.(CalendarRecord?) -> Unit = { preferences -> CollaborationMealPreferences(preferences, canWrite, onEdit) }
        val shoppingTarget = remember(collaborationId) { mutableStateOf("") }
        val targetsExpanded = remember(collaborationId) { mutableStateOf(false) }
        val recipePages: @Composable () -> Unit = {
            recipePages(canWrite, recipeRecords, displayMode, mealTabState, onEdit, weekState, guideSteps, targetsExpanded, lists,
                shoppingTarget.value.takeIf { id -> lists.any { it.id == id } } ?: lists.firstOrNull()?.id ?: "new", shoppingTarget, state, collaborationPending, reviewId, model, previewState)
        }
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
                    // The arrows move a whole week; because mealWeek is keyed on weekStart, each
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
    // The preview dialog: what the plan adds, changes and skips; Apply sends it with its digest.
    val previewTitle: @Composable (CollaborationPreview) -> Unit = { Text(it.title) }
    val previewBody: @Composable (CollaborationPreview, CalendarPresentationPolicy.Resolved) -> Unit = { preview, resolved -> CollaborationPreviewRows(preview, resolved) }
    val previewConfirm: @Composable (CollaborationPreview) -> Unit = { preview ->
        // A plan built on this device (archiving) has no digest yet: the backend plans it first.
        val applied = { collaborationPreview = null; reviewId.value = null }
        Button({
            if (preview.digest.isNotEmpty()) model.applyCollaboration(preview, applied)
            else model.previewCollaboration(preview.id, CalendarCollaborationPolicy.intent(preview.intent)) { plan -> model.applyCollaboration(plan, applied) }
        }, Modifier.testTag("collaboration-preview-apply"), enabled = canWrite && !state.busy && !state.offline) { Text(calendarText("Apply")) }
    }
    val previewDismiss: @Composable () -> Unit = { TextButton({ collaborationPreview = null }) { Text(calendarText("Cancel")) } }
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
/*
 * Helpers for the calendar collaboration screens. They wrap reads and writes of caller-owned
 * MutableState holders, test records against a case-insensitive search query, and turn user
 * choices into JSON intents for CalendarModel. Every change takes the same path: an intent object
 * is built and passed to previewCollaboration under a request id. The plan that comes back is
 * either stored for display (propose) or, for reordering, applied at once when it changes
 * anything. These functions only read or replace the holders' values; they never create them.
 */
/**
 * Each accessor below only reads or replaces the value of the holder passed in, so the caller
 * decides which state is shared between screens.
 */
internal fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String =
    state.value

private fun readQuery(state: MutableState<String>): String =
    state.value

private fun readFilter(state: MutableState<String>): String =
    state.value

private fun readDraftName(state: MutableState<String>): String =
    state.value

/**
 * This matches when the query appears in the title or category text, ignoring case. An empty query
 * matches every record, because contains with an empty string is true.
 */
internal fun matchesList(query: String, record: CalendarRecord): Boolean =
    listOf("title", "category").any { collabText(record.data, it).contains(query, true) }

/**
 * This is the same test as matchesList but also searches quantity, so the query "3" finds an item
 * whose quantity text contains 3.
 */
internal fun matchesItem(query: String, record: CalendarRecord): Boolean =
    listOf("title", "category", "quantity").any {
        collabText(record.data, it).contains(query, true)
    }

internal fun readSelection(state: MutableState<Set<String>>): Set<String> =
    state.value

internal fun readSelectedId(state: MutableState<String>): String =
    state.value

private fun readTarget(state: MutableState<String>): String =
    state.value

internal fun readNewListTitle(state: MutableState<String>): String =
    state.value

private fun readAnchor(state: MutableState<String>): String =
    state.value

internal fun readCount(state: MutableState<Int>): Int =
    state.value

internal fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readPage(state: MutableState<Int>): Int =
    state.value

private fun writePage(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readPreview(state: MutableState<CollaborationPreview?>): CollaborationPreview? =
    state.value

internal fun readPendingId(state: MutableState<String?>): String? =
    state.value

internal fun readDate(state: MutableState<LocalDate>): LocalDate =
    state.value

internal fun readMode(state: MutableState<String>): String =
    state.value

internal fun readOpen(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Stores the label, then asks the model for a preview and keeps the result.
internal fun propose(
    model: CalendarModel,
    pendingLabel: MutableState<String?>,
    preview: MutableState<CollaborationPreview?>,
    intent: JsonObject,
    requestId: String = UUID.randomUUID().toString(),
    label: String? = null,
) {
    // The label is written before the request is made, so it is already set when the callback
    // stores the preview.
    pendingLabel.value = label
    // requestId defaults to a new random UUID on each call, so each proposal is a separate request
    // unless the caller reuses an id.
    model.previewCollaboration(requestId, intent) {
        preview.value = it
    }
}

internal fun reorder(
    moveChecked: Boolean,
    model: CalendarModel,
    selectedId: String,
    anchorId: String,
    after: Boolean,
    listId: String? = null,
) {
    // When moving is not enabled, nothing is built or sent to the model.
    if (!moveChecked)
        return

    val intent = buildJsonObject {
        put("action", "reorder")
        put("targetId", selectedId)
        put("anchorId", anchorId)
        // For example, after = true with anchor "b" puts placement "after" into the intent, and
        // after = false puts "before".
        put("placement", if (after) "after" else "before")
        // The listId key is present only when a list id is given.
        listId?.let { put("listId", it) }
    }

    // Applies the previewed plan only when it changes something.
    model.previewCollaboration(UUID.randomUUID().toString(), intent) { plan ->
        if (plan.changedCount > 0L) {
            model.applyCollaboration(plan)
        }
    }
}

internal fun templateIntent(
    mode: String,
    listTitle: MutableState<String>,
    itemTemplate: JsonObject?,
    listTemplateId: String? = null,
) = buildJsonObject {
    put("action", "template")
    // A supplied item template takes priority. listTemplateId is used only when itemTemplate is
    // null, and if it is also null, templateId is written as JSON null.
    if (itemTemplate != null) {
        // Copy the template without its id field.
        put("template", JsonObject(itemTemplate.filterKeys { it != "id" }))
    } else {
        put("templateId", listTemplateId)
    }
    // mode also names the destination: "new" creates a list titled from listTitle, and any other
    // value is taken as an existing list id. For example, mode "abc" gives listId "abc" and no
    // newListTitle.
    if (mode == "new") {
        put("newListTitle", readNewListTitle(listTitle))
    } else {
        put("listId", mode)
    }
}

@Composable
internal fun RowScope.calendarCollaborationWorkspaceListControls(
    searchOpen: MutableState<Boolean>,
) {
    // Both buttons flip the same searchOpen flag, so either one opens or closes search.
    TextButton(onClick = { writeFlag(searchOpen, !readFlag(searchOpen)) }) {
        Text("Filters")
    }
    IconButton(
        onClick = { writeFlag(searchOpen, !readFlag(searchOpen)) },
        modifier = Modifier.calendarDescription("Search lists and items"),
    ) {
        // The icon passes no content description of its own; the label text goes to
        // calendarDescription on the button's modifier instead.
        Icon(Icons.Default.Search, null)
    }
}

private fun selectText(value: String, state: MutableState<String>) {
    state.value = value
}

internal fun readListTitle(state: MutableState<String>): String =
    state.value

private fun readSheetOpen(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDialogOpen(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/*
 * Builds the meal toolbar row for the calendar and two helpers that open a recipe page or a
 * shopping preview. The row works only through `MutableState` holders owned by the caller: `view`
 * switches to "week", `recipesPage` toggles, and two booleans open and close their dropdown menus.
 * Both helpers force the week view first when in meals-only mode, then hand off to the edit
 * callback or to `propose`.
 */
// Meal controls row: view menu, optional meal week picker and the "More" menu.
@Composable
internal fun RowScope.calendarCollaborationWorkspaceMealControls(
    showEye: Boolean,
    mealMenuOpen: MutableState<Boolean>,
    view: MutableState<String>,
    anchor: MutableState<LocalDate>,
    resolved: CalendarPresentationPolicy.Resolved,
    moreMenuOpen: MutableState<Boolean>,
    recipesPage: MutableState<Boolean>,
    canEditMeals: Boolean,
    onEditRecipe: (String, CalendarRecord?, JsonObject?) -> Unit,
    events: List<CalendarRecord>,
) {
    // Wrapping the button and its menu in one `Box` anchors the dropdown to the button.
    Box {
        TextButton(onClick = { mealMenuOpen.value = true }) {
            Text(
                when {
                    // `showEye` takes priority over the view: with `showEye` false and view "week"
                    // the label is "Meals only"; any other view gives "Meals".
                    showEye -> "All plans and meals"
                    view.value == "week" -> "Meals only"
                    else -> "Meals"
                }
            )
        }
        // The menu's only item sets the view to "week"; dismissing closes the menu without
        // changing the view.
        CalendarDropdownMenu(mealMenuOpen.value, { mealMenuOpen.value = false }) {
            DropdownMenuItem(
                text = { Text("Meal week") },
                onClick = {
                    view.value = "week"
                    mealMenuOpen.value = false
                }
            )
        }
    }
    // The rail is shown in the same two cases that give the first two labels.
    if (showEye || view.value == "week") {
        Surface(
            shape = RoundedCornerShape(26.dp),
            color = CalendarDesign.line.copy(alpha = 0.5f)
        ) {
            TwoRowBarRail(
                modifier = Modifier.padding(horizontal = 2.dp),
                state = rememberPagedRangeState(anchor, resolved),
                modeIcon = Icons.Rounded.Restaurant,
                onMove = {}
            )
        }
    }
    Box {
        IconButton(
            onClick = { moreMenuOpen.value = true },
            modifier = Modifier.calendarDescription("More")
        ) {
            Icon(Icons.Rounded.MoreVert, contentDescription = null)
        }
        CalendarDropdownMenu(moreMenuOpen.value, { moreMenuOpen.value = false }) {
            // This item flips `recipesPage` and its label, and also forces view to "week", so
            // leaving recipes always lands on the week view.
            DropdownMenuItem(
                text = { Text(if (recipesPage.value) "Back to meals" else "Recipes") },
                onClick = {
                    view.value = "week"
                    recipesPage.value = !recipesPage.value
                    moreMenuOpen.value = false
                }
            )
            // It is enabled only when editing is allowed and `events` is non-empty, which keeps
            // `events.first()` from throwing; it opens the "recipe" page for the first event with
            // an empty payload.
            DropdownMenuItem(
                text = { Text("Edit recipe") },
                enabled = canEditMeals && events.isNotEmpty(),
                onClick = {
                    moreMenuOpen.value = false
                    onEditRecipe("recipe", events.first(), JsonObject(emptyMap()))
                }
            )
        }
    }
}

internal fun editRecipePage(
    mealsOnly: Boolean,
    onEditRecipe: (String, CalendarRecord?, JsonObject?) -> Unit,
    view: MutableState<String>,
    page: String,
    record: CalendarRecord?,
    payload: JsonObject?,
) {
    // Only in meals-only mode is the view switched to "week", before the callback runs; otherwise
    // the view is left unchanged.
    if (mealsOnly) {
        view.value = "week"
    }
    onEditRecipe(page, record, payload)
}

internal fun previewRecipeShopping(
    mealsOnly: Boolean,
    view: MutableState<String>,
    model: CalendarModel,
    status: MutableState<String?>,
    preview: MutableState<CollaborationPreview?>,
    payload: JsonObject,
) {
    // The view is switched before `propose` runs, so the preview goes into `status` and `preview`
    // once the week view is set.
    if (mealsOnly) {
        view.value = "week"
    }
    propose(model, status, preview, payload)
}
/*
 * Renders the explore and recipes tabs of the collaboration screen, choosing between them by the
 * current tab string. Every add or pick action goes to editRecipePage together with the caller's
 * onSave, so this code never saves anything itself. Tab, date, visible count, expansion and target
 * selection live in MutableState holders owned by the caller, and they are read and written only
 * through the read and write helpers. The recipes tab shows a header, an optional row of
 * shopping-target chips, the filtered recipe list cut to the visible count, and a show-more button
 * that raises that count.
 */
// This file holds one section of a larger set of top-level declarations that make up the
// calendar collaboration screen. This section renders the recipes tab: the explore view,
// the saved recipe list with its filter chips, and the add and show-more controls.
// Members used here but declared in other sections:
//   fun collabText(data: JsonObject, key: String, fallback: String? = null): String
//   fun CollaborationCard(modifier: Modifier, content: @Composable ColumnScope.() -> Unit)
//   fun readTargetsExpanded(expanded: MutableState<Boolean>): Boolean
//   fun readVisibleCount(count: MutableState<Int>): Int
//   fun writeVisibleCount(count: MutableState<Int>, value: Int)
//   fun readDate(date: MutableState<LocalDate>): LocalDate
//   fun readTab(tab: MutableState<String>): String
//   fun writeSelectedTargetId(selected: MutableState<String>, id: String)
//   fun editRecipePage(isEditing: Boolean, onSave: (String, CalendarRecord?, JsonObject) -> Unit, tab: MutableState<String>, kind: String, record: CalendarRecord?, data: JsonObject?)
//   fun FilteredSavedRecipes(recipes: List<CalendarRecord>, isEditing: Boolean): List<CalendarRecord>
//   CalendarRecipeExplorer (by name only)
@Composable
internal fun recipePages(
    canAddRecipe: Boolean,
    recipes: List<CalendarRecord>,
    isEditing: Boolean,
    tab: MutableState<String>,
    onSave: (String, CalendarRecord?, JsonObject?) -> Unit,
    date: MutableState<LocalDate>,
    visibleCount: MutableState<Int>,
    targetsExpanded: MutableState<Boolean>,
    targets: List<CalendarRecord>,
    selectedId: String?,
    selectedTargetId: MutableState<String>,
    calendarState: CalendarState,
    selectedIds: Set<String>,
    draft: MutableState<String?>,
    model: CalendarModel,
    preview: MutableState<CollaborationPreview?>,
) {
    // The two tab checks are separate ifs rather than an else chain, so when the tab matches
    // neither string nothing from this function is drawn.
    if (readTab(tab) == "explore") {
        // The lambda is rebuilt only when one of these keys changes. Because date is a state
        // holder, readDate runs at pick time, so the payload carries the date current at the click
        // rather than at composition.
        val onStarterPick = remember(isEditing, tab, onSave, date) {
            { recipe: CalendarStarterRecipe, savedRecord: CalendarRecord? ->
                val payload = buildJsonObject {
                    // The payload prefills a new meal entry. The recipeId key is added only when
                    // the starter already has a saved record, so an unsaved starter yields just
                    // title, date and slot.
                    put("title", recipe.title.calendarText())
                    put("date", readDate(date).toString())
                    put("slot", recipe.slot)
                    savedRecord?.let { put("recipeId", it.id) }
                }
                // The "meal" kind with a null record opens a new meal editor rather than editing
                // an existing entry.
                editRecipePage(isEditing, onSave, tab, "meal", null, payload)
            }
        }
        // There is no date key here because the explorer supplies the whole payload for a new
        // recipe.
        val onRecipePick = remember(isEditing, tab, onSave) {
            { payload: JsonObject ->
                editRecipePage(isEditing, onSave, tab, "recipe", null, payload)
            }
        }
        CalendarRecipeExplorer(
            enabled = canAddRecipe,
            records = recipes,
            compact = isEditing,
            onRecipeClick = onStarterPick,
            onApply = onRecipePick,
        )
    }

    if (readTab(tab) == "recipes") {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                "Family recipes".calendarText(),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            // The Add action passes a null record and null data, which opens the recipe editor
            // with nothing prefilled.
            if (canAddRecipe) {
                val onAddRecipe = remember(isEditing, tab, onSave) {
                    { editRecipePage(isEditing, onSave, tab, "recipe", null, null) }
                }
                TextButton(
                    onClick = onAddRecipe,
                    content = { Text("Add".calendarText()) },
                )
            }
        }
        // Outside editing the target row always shows. While editing, it shows only when the
        // targets section has been expanded.
        if (!isEditing || readTargetsExpanded(targetsExpanded)) {
            Text("Send ingredients to:".calendarText())
            val scrollState = rememberScrollState()
            Row(
                modifier = Modifier
                    .testTag("collaboration-shopping-targets")
                    .horizontalScroll(scrollState),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // At most the first 100 targets get a chip, and any later targets cannot be picked
                // from this row.
                targets.take(100).forEach { target ->
                    val selected = selectedId == target.id
                    // A chip's highlight comes from the selectedId parameter, while a click writes
                    // the target's id through writeSelectedTargetId. Keying on target rebuilds the
                    // handler when the record changes.
                    val onTargetClick = remember(selectedTargetId, target) {
                        { writeSelectedTargetId(selectedTargetId, target.id) }
                    }
                    FilterChip(
                        selected = selected,
                        onClick = onTargetClick,
                        label = { RecipeChipLabel(target) },
                    )
                }
            }
        }
        val visibleRecipes = FilteredSavedRecipes(recipes, isEditing)
        // The message tells an empty collection apart from one the filter emptied. For example, 5
        // recipes all filtered out show "No matching recipes".
        if (visibleRecipes.isEmpty()) {
            Text(
                if (recipes.isEmpty()) "No recipes yet".calendarText() else "No matching recipes".calendarText(),
            )
        }
        // Only the first visibleCount filtered recipes are composed. With 250 matches and a count
        // of 100, records 1 to 100 appear.
        visibleRecipes.take(readVisibleCount(visibleCount)).forEach { record ->
            if (isEditing) {
                val title = collabText(record.data, "title")
                /**
                 * Each editing card keeps its own expanded flag, and keying on record.id gives a
                 * different record a fresh flag.
                 */
                val cardExpanded = remember(record.id) { mutableStateOf(false) }
                /**
                 * In editing mode each recipe is a white bordered surface at least 80dp tall, and
                 * recipeSurfaceContent fills it.
                 */
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 80.dp)
                        .testTag("collaboration-recipe-${record.id}"),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, CalendarDesign.line),
                ) {
                    recipeSurfaceContent(
                        title = title,
                        isEditing = isEditing,
                        tab = tab,
                        onSave = onSave,
                        date = date,
                        record = record,
                        canAddRecipe = canAddRecipe,
                        cardExpanded = cardExpanded,
                        calendarState = calendarState,
                        selectedId = selectedId,
                        selectedIds = selectedIds,
                        draft = draft,
                        model = model,
                        preview = preview,
                    )
                }
            } else {
                // In view mode the card carries the same per-record test tag as in editing mode,
                // so a recipe can be found by id in either mode.
                CollaborationCard(
                    modifier = Modifier.testTag("collaboration-recipe-${record.id}"),
                ) {
                    recipeCardContent(
                        record = record,
                        isEditing = isEditing,
                        tab = tab,
                        onSave = onSave,
                        date = date,
                        canAddRecipe = canAddRecipe,
                        draft = draft,
                        model = model,
                        preview = preview,
                        selectedId = selectedId,
                        calendarState = calendarState,
                        selectedIds = selectedIds,
                    )
                }
            }
        }
        // The button appears only while matches exceed the count. With 250 matches, clicks raise
        // the count from 100 to 200 and then to 300, after which the button disappears.
        if (visibleRecipes.size > readVisibleCount(visibleCount)) {
            // The count is read inside the click, not captured at composition, so repeated clicks
            // keep adding 100 to the latest value.
            val onShowMore = remember(visibleCount) {
                { writeVisibleCount(visibleCount, readVisibleCount(visibleCount) + 100) }
            }
            TextButton(
                onClick = onShowMore,
                content = { Text("Show more".calendarText()) },
            )
        }
    }

}
/*
 * Renders a week of meal records in one of two layouts: a horizontal rail of seven day columns, or
 * a narrower phone layout. Records are grouped by the pair of their "date" and "slot" text fields,
 * and each day looks up its own list by that pair. The wide rail shows only the "dinner" slot for
 * each day. Calls that are not wide, or that get less than 684 px of width, fall back to the phone
 * content. Two small helpers read and write a boolean MutableState.
 */
/**
 * Reading value during composition makes the caller recompose whenever the flag changes.
 */
internal fun readRecipePagesFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeRecipePagesFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun DisplayMealWeek(
    weekStart: LocalDate,
    records: List<CalendarRecord>,
    tags: Set<String>,
    editable: Boolean,
    cardAction: (String, CalendarRecord?, JsonObject?) -> Unit,
    wide: Boolean = false,
    today: LocalDate = LocalDate.now(),
    showPhoneWeekDock: Boolean = false,
) {
    // Non-wide calls skip the locale, height and width work below, and the phone variant does its
    // own grouping.
    if (!wide) {
        CalendarPhoneMealWeek(weekStart, records, tags, editable, cardAction)
        return
    }
    val presentation = LocalCalendarPresentation.current
    val locale = Locale.forLanguageTag(presentation.locale)
    val weekDates = (0L..6L).map { weekStart.plusDays(it) }
    // The map is rebuilt only when records differs from the previous key; its keys are pairs such
    // as a date string with "dinner".
    val recordsByDay = remember(records) {
        records.groupBy { collabText(it.data, "date") to collabText(it.data, "slot") }
    }
    // Screen height minus the surrounding chrome, never below 400dp.
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // For example, a 640dp screen with the dock gives 640 - 100 = 540dp, while a 560dp screen
    // without it gives 364, which is raised to 400.
    val verticalContentChrome = if (showPhoneWeekDock) 100 else 196
    val columnHeight = (screenHeight - verticalContentChrome)
        .coerceAtLeast(400)
        .dp

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // constraints.maxWidth is in pixels, unlike maxWidth in dp, so the switch point depends on
        // screen density.
        if (constraints.maxWidth < 684) {
            CalendarPhoneMealWeekContent(
                weekDates = weekDates,
                locale = presentation,
                recordsByDay = recordsByDay,
                editable = editable,
                cardAction = cardAction,
                tags = tags,
            )
            return@BoxWithConstraints
        }
        val contentWidth = maxWidth.coerceAtLeast(0.dp)
        val spacing = 8.dp
        val railWidth = kotlin.math.round(contentWidth.value).dp
        // Six gaps sit between seven columns: a 700dp rail gives (700 - 48) / 7 ≈ 93.1dp for each
        // column.
        val columnWidth = ((railWidth - spacing * 6) / 7).coerceAtLeast(0.dp)

        LazyRow(
            modifier = Modifier
                .width(railWidth)
                .align(Alignment.TopCenter)
                .height(columnHeight),
            horizontalArrangement = Arrangement.spacedBy(spacing),
        ) {
            // Keying items by the ISO date string keeps each column's identity stable across
            // recompositions.
            items(
                items = weekDates,
                key = { it.toString() },
            ) { date ->
                CalendarMealDayColumn(
                    date = date,
                    today = today,
                    locale = locale,
                    dayRecords = recordsByDay[date.toString() to "dinner"].orEmpty(),
                    editable = editable,
                    cardAction = cardAction,
                    fill = false,
                    modifier = Modifier.width(columnWidth),
                    tags = tags,
                )
            }
        }
    }
}

@Composable
private fun CalendarPhoneMealWeek(
    weekStart: LocalDate,
    records: List<CalendarRecord>,
    tags: Set<String>,
    editable: Boolean,
    cardAction: (String, CalendarRecord?, JsonObject?) -> Unit,
) {
    val presentation = LocalCalendarPresentation.current
    val weekDates = (0L..6L).map { weekStart.plusDays(it) }
    // Uses the same date and slot grouping as the wide path, so both layouts receive the same map
    // shape.
    val recordsByDay = remember(records) {
        records.groupBy { collabText(it.data, "date") to collabText(it.data, "slot") }
    }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        CalendarPhoneMealWeekContent(
            weekDates = weekDates,
            locale = presentation,
            recordsByDay = recordsByDay,
            editable = editable,
            cardAction = cardAction,
            tags = tags,
        )
    }
}
/*
 * Shows a recipe picker whose search text and slot choice live in local remembered state, and
 * every recomposition rebuilds the visible list from calendarStarterRecipes. Each shown recipe is
 * paired with the first record whose "title" data equals the recipe's calendarText title. That
 * pair is passed to onRecipeClick, with null when no record matches, and a non-null pair marks the
 * card as starred. The card's menu opens from a per-card flag, and onApply is passed straight to
 * the card and its menu.
 */
// Recipe explorer: a search field, a slot filter and the starter recipes that match the query.
// The compact layout lists the recipes in a column, the wide one lays them out in a grid.
@Composable
private fun CalendarRecipeExplorer(
    enabled: Boolean,
    records: List<CalendarRecord>,
    compact: Boolean = false,
    onRecipeClick: (CalendarStarterRecipe, CalendarRecord?) -> Unit,
    onApply: ((JsonObject) -> Unit)? = null,
) {
    var query by remember { mutableStateOf("") }
    // An empty slot turns the slot filter off. Any other value keeps only recipes whose slot is
    // exactly equal to it.
    var slot by remember { mutableStateOf("") }
    CollaborationSearchField(query, { query = it }, calendarText("Search recipes"))
    // The compact layout hides the slot choices behind an icon menu, and the wide layout shows
    // them all as chips.
    if (compact) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            var expanded by remember { mutableStateOf(false) }
            Box {
                IconButton({ expanded = true }, Modifier.calendarDescription("Filter")) { Icon(Icons.Rounded.Tune, null, tint = lorsazaOrange(), modifier = Modifier.size(18.dp)) }
                // The last lambda closes the menu once a slot has been picked.
                CalendarDropdownMenu(expanded, { expanded = false }) { recipeFilterMenuContent(slot, { slot = it }) { expanded = false } }
            }
        }
    } else {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { recipeFilterChipsContent(slot) { slot = it } }
    }
    // The query is trimmed and matched case-insensitively against the title or any ingredient's
    // first part. For example, " Egg " becomes "egg" and matches an ingredient "Eggs". A blank
    // query matches everything, since contains("") is true.
    val filtered = calendarStarterRecipes.filter { (slot.isEmpty() || it.slot == slot) && (calendarText(it.title).contains(query.trim(), true) || it.ingredients.any { ingredient -> calendarText(ingredient.first).contains(query.trim(), true) }) }
    // The layout below still runs with the empty list and draws no cards.
    if (filtered.isEmpty()) Text(calendarText("No matching recipes"))
    // In the wide grid, cols is the width divided by 240dp, truncated and clamped to 1..4. So
    // 600dp gives 2, 1100dp gives 4, and 200dp is raised to 240dp and gives 1. Weighted spacers
    // fill a short last row, so 5 recipes in 2 columns end with one card and one spacer.
    if (compact) {
        // The menu flag is keyed on recipe.title, so it resets when filtering moves another recipe
        // into this position. The test tag uses the slot, so recipes in the same slot share a tag.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { filtered.forEach { recipe -> val title = calendarText(recipe.title); val starred = records.firstOrNull { collabText(it.data, "title") == title }; var smallMenu by remember(recipe.title) { mutableStateOf(false) }; Surface({ if (enabled) onRecipeClick(recipe, starred) }, Modifier.fillMaxWidth().heightIn(min = 80.dp).testTag("collaboration-starter-recipe-" + recipe.slot), enabled, RoundedCornerShape(14.dp), Color.White, border = BorderStroke(1.dp, CalendarDesign.line)) { RecipeStarterCard(recipe, starred != null, enabled, { onRecipeClick(recipe, starred) }, { smallMenu = true }, onApply) { RecipeActionMenu(starred != null, smallMenu, { smallMenu = false }, { onRecipeClick(recipe, starred) }, onApply) } } } }
    } else BoxWithConstraints(Modifier.fillMaxWidth()) { val cols = maxOf(1, minOf(4, (maxWidth.coerceAtLeast(240.dp) / 240.dp).toInt())); Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { filtered.chunked(cols).forEach { rowItems -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { rowItems.forEach { recipe -> val starred = records.firstOrNull { collabText(it.data, "title") == calendarText(recipe.title) }; var cardMenu by remember(recipe.title) { mutableStateOf(false) }; Box(Modifier.weight(1f)) { RecipeStarterCard(recipe, starred != null, enabled, { onRecipeClick(recipe, starred) }, { cardMenu = true }, onApply, { RecipeActionMenu(starred != null, cardMenu, { cardMenu = false }, { onRecipeClick(recipe, starred) }, onApply) }) }; repeat(cols - rowItems.size) { Spacer(Modifier.weight(1f)) } } } } } }
}
/*
 * Supplies a search-style text field for collaboration screens and a helper that reads string tags
 * from a record's JSON data.
 */
/**
 * Holds no text state of its own, so the caller owns the value and must feed onValueChange results
 * back in.
 */
@Composable
private fun CollaborationSearchField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    val focusManager = LocalFocusManager.current
    // The Search action puts a search key on the keyboard, and that key triggers the onSearch
    // handler.
    val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
    // Pressing search on the keyboard dismisses it.
    val onSearch: KeyboardActionScope.() -> Unit = remember(focusManager) { { focusManager.clearFocus(force = true) } }
    CalendarTextField(
        value = value,
        onValueChange = onValueChange,
        label = placeholder,
        keyboardOptions = keyboardOptions,
        keyboardActions = KeyboardActions(onSearch = onSearch),
    )
}

// Collects the string entries of the record's "tags" array, skipping non-primitive or null items.
private fun recipeTags(recipe: CalendarRecord): List<String> {
    // Numbers become their text, so ["a", 3, null] gives ["a", "3"]; a missing or non-array "tags"
    // gives an empty list.
    return (recipe.data["tags"] as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        .orEmpty()
}
/*
 * Renders a recipe search field and a tag selector, then returns the records that match both. Tags
 * are gathered from the records and deduplicated ignoring case. The chosen tag is held in state
 * keyed to that tag list. When compactFilter is set, the selector is a dropdown behind an icon
 * button. Otherwise it is a horizontally scrolling row of chips. Neither appears when no record
 * has tags.
 */
// Saved-recipes filter: a search field, a tag filter (dropdown or chip row) and the filtered list of records.
@Composable
private fun FilteredSavedRecipes(
    records: List<CalendarRecord>,
    compactFilter: Boolean = false,
): List<CalendarRecord> {
    var query by remember { mutableStateOf("") }
    // distinctBy keeps the first spelling met for each tag ignoring case, so "Vegan" and "vegan"
    // collapse to one. sorted() then uses plain String order, which puts uppercase initials before
    // lowercase ones.
    val availableTags = remember(records) { records.flatMap(::recipeTags).distinctBy { it.lowercase() }.sorted() }
    // An empty string means no tag filter ("All"). Because the state is keyed on availableTags,
    // the choice resets whenever the tag list is recomputed.
    var selectedTag by remember(availableTags) { mutableStateOf("") }
    CollaborationSearchField(query, { query = it }, calendarText("Search recipes"))
    if (compactFilter && availableTags.isNotEmpty()) {
        // This flag is remembered only inside the compact branch, so it is dropped when that
        // branch stops being composed.
        var filterOpen by remember { mutableStateOf(false) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Box {
                IconButton(
                    onClick = { filterOpen = true },
                    modifier = Modifier.calendarDescription("Filter"),
                ) { Icon(Icons.Filled.FilterList, "Filter") }
                CalendarDropdownMenu(filterOpen, { filterOpen = false }) {
                    DropdownMenuItem(
                        text = { Text("All") },
                        onClick = { selectedTag = ""; filterOpen = false },
                        trailingIcon = { if (selectedTag.isEmpty()) Icon(Icons.Filled.Check, null) },
                    )
                    availableTags.forEach { tag ->
                        DropdownMenuItem(
                            text = { Text(tag) },
                            onClick = { selectedTag = tag; filterOpen = false },
                            trailingIcon = { if (selectedTag == tag) Icon(Icons.Filled.Check, null) },
                        )
                    }
                }
            }
        }
    } else if (availableTags.isNotEmpty()) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The "All" chip shows as selected exactly when no tag is chosen.
            FilterChip(selected = selectedTag.isEmpty(), onClick = { selectedTag = "" }, label = { Text("All") })
            availableTags.forEach { tag ->
                FilterChip(selected = selectedTag == tag, onClick = { selectedTag = tag }, label = { Text(tag) })
            }
        }
    }
    // Trimming keeps surrounding spaces from blocking matches. An empty query is contained in
    // every string, so with no query only the tag filter applies.
    val normalizedQuery = query.trim()
    // Filtering reruns only when the records, the trimmed query or the selected tag change.
    return remember(records, normalizedQuery, selectedTag) {
        records.filter { record ->
            val tags = recipeTags(record)
            (selectedTag.isEmpty() || tags.any { it.equals(selectedTag, ignoreCase = true) }) &&
                (collabText(record.data, "title").contains(normalizedQuery, ignoreCase = true) ||
                    tags.any { it.contains(normalizedQuery, ignoreCase = true) } ||
                    CalendarCollaborationPolicy.ingredients(record.data).any {
                        collabText(it, "title").contains(normalizedQuery, ignoreCase = true)
                    })
        }
    }
}
/*
 * Lets the user pick a recipe for a calendar meal, either from the recipe explorer or from a paged
 * list of saved records, and reports the choice to onSelected as a title and a record id. The
 * picker keeps two pieces of Compose state: the explorer toggle and how many saved rows are
 * visible. Each saved row draws RecipeThumbnail, which looks up artwork by matching the row's
 * title against the starter recipes.
 */
@Composable
internal fun CalendarMealRecipePicker(
    savedRecipes: List<CalendarRecord>,
    savedRecipesLoading: Boolean = false,
    onSelected: (String, String) -> Unit
) {
    // Switches between the recipe explorer and the list of saved recipes.
    val showExplorer = remember { mutableStateOf(true) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button label names the view the tap will switch to, not the view now showing.
        CalendarIconButton(Icons.Outlined.MenuBook, if (showExplorer.value) "Saved recipes" else "Explore") { showExplorer.value = !showExplorer.value }
    }
    if (showExplorer.value) {
        // A recipe with no saved record is reported with an empty id. A saved one is reported with
        // its record id.
        CalendarRecipeExplorer(enabled = true, records = savedRecipes, compact = true, onRecipeClick = { recipe, saved ->
            onSelected(recipe.title.calendarText(), saved?.id ?: "")
        })
        // Returning early keeps the saved-recipe list from drawing under the explorer.
        return
    }
    val filtered = FilteredSavedRecipes(savedRecipes, savedRecipesLoading)
    if (filtered.isEmpty()) {
        // "No recipes yet" shows when the source list is empty. "No matching recipes" shows when
        // records exist but FilteredSavedRecipes dropped them all.
        Text((if (savedRecipes.isEmpty()) "No recipes yet" else "No matching recipes").calendarText())
    }
    // Saved recipes are shown 20 at a time; the count resets when the filtered list changes.
    val visibleCount = remember(filtered) { mutableIntStateOf(20) }
    // take clamps to the list size, so a count above the size just shows every row.
    filtered.take(visibleCount.intValue).forEach { record ->
        val title = collabText(record.data, "title")
        // When savedRecipesLoading is true, rows are drawn as white bordered cards at least 80dp
        // tall. Otherwise they are drawn as plain text buttons. Both kinds report the same title
        // and id.
        if (savedRecipesLoading) {
            Surface(
                onClick = {
                    onSelected(title, record.id)
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                shape = RoundedCornerShape(14.dp),
                color = Color.White,
                border = BorderStroke(1.dp, CalendarDesign.line)
            ) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    RecipeThumbnail(title)
                    Text(title, color = CalendarDesign.ink, fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                }
            }
        } else {
            TextButton(onClick = { onSelected(title, record.id) }, modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    RecipeThumbnail(title)
                    Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                }
            }
        }
    }
    // With 45 filtered records the button shows at 20 and at 40. After the second tap the count is
    // 60, which is not above 45, so the button goes away.
    if (filtered.size > visibleCount.intValue) {
        TextButton(onClick = { visibleCount.intValue += 20 }) { Text("Load more".calendarText()) }
    }
}

@Composable
internal fun RecipeThumbnail(title: String) {
    // The lookup takes the first starter recipe whose display title equals the row title, ignoring
    // case. A saved title with no starter match gets no artwork.
    val recipe = calendarStarterRecipes.firstOrNull { it.title.calendarText().equals(title, ignoreCase = true) }
    val art = recipe?.art
    Surface(Modifier.size(48.dp), shape = RoundedCornerShape(8.dp), color = CalendarDesign.palePurple) {
        if (art != null) {
            Image(
                painter = painterResource(art),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // With no artwork, the thumbnail shows a centred book icon on the pale background
            // instead.
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.MenuBook, null, tint = CalendarDesign.primary, modifier = Modifier.size(24.dp))
            }
        }
    }
}
/*
 * Edits a collaboration-style calendar record, such as a list, recipe or meal preferences, as one
 * JSON form object. The form comes from the saved draft, or else is built from the record data. It
 * lives in a single MutableState that all four editor sections share. Every replacement of that
 * object triggers a draft save, so edits persist as they happen. Closing either cancels a pending
 * discard confirmation or hands the current state to keep.
 */
@Composable
fun CalendarCollaborationEditor(
    model: CalendarModel,
    state: CalendarState,
    kind: String,
    existing: CalendarRecord?,
    initialDraft: CalendarDraft?,
    initialDefinition: JsonObject?,
    onClosed: () -> Unit,
) {
    val record = existing; val draft = initialDraft; val json = initialDefinition; val onDismiss = onClosed
    // Without a loaded snapshot nothing is composed, so no dialog appears.
    val snapshot = state.snapshot ?: return
    val householdId = snapshot.household.id
    val canWrite = collabWrite(model, state)
    // remember keeps both ids fixed across recompositions, so repeated draft saves overwrite one
    // draft instead of creating new ones.
    val draftId = remember { draft?.id ?: UUID.randomUUID().toString() }
    val newSeriesId = remember { draft?.newSeriesId ?: UUID.randomUUID().toString() }
    val base = draft?.base ?: record
    // The data source falls back in order: draft data, record data, the json argument, then an
    // empty object.
    val data = draft?.data ?: record?.data ?: json ?: buildJsonObject { }
    val prefs = snapshot.records.firstOrNull { it.kind == "mealPreferences" }
    // A saved form from the draft wins; otherwise the form is seeded from the record data.
    val form = remember {
        mutableStateOf(
            (draft?.raw?.get("collaborationForm") as? JsonObject) ?: buildJsonObject {
                put("title", collabText(data, "title", if (kind == "mealPreferences") calendarText("Family food preferences") else ""))
                put("category", collabText(data, "category", if (kind in listOf("list", "listTemplate")) calendarText("Shopping") else ""))
                put("quantity", collabText(data, "quantity"))
                put("listId", collabText(data, "listId", snapshot.records.firstOrNull { it.kind == "list" }?.id.orEmpty()))
                put("completed", data["completed"] ?: JsonPrimitive(false))
                put("date", collabText(data, "date", CalendarZones.local(Instant.now(), snapshot.household.timeZone).toLocalDate().toString()))
                put("slot", collabText(data, "slot", "dinner"))
                // A recipeId whose text is the word "null" becomes an empty string.
                put("recipeId", collabText(data, "recipeId").takeUnless { it == "null" }.orEmpty())
                put("notes", collabText(data, "notes"))
                put("instructions", collabText(data, "instructions"))
                // Servings fall back from the record's own value to the meal preferences record's
                // value, then to "4".
                put("servings", collabText(data, "servings", prefs?.let { collabText(it.data, "servings", "4") } ?: "4"))
                // A tags array such as ["a","b"] becomes the text "a, b"; non-array or missing
                // tags give an empty string.
                put("tags", (data["tags"] as? JsonArray)?.joinToString(", ") { it.jsonPrimitive.content }.orEmpty())
                // Recipes take their rows from the policy's ingredients and other kinds from the
                // items array. An empty result gets one blank title/quantity/category row, so the
                // form always has a row to edit.
                put("rows", JsonArray((if (kind == "recipe") CalendarCollaborationPolicy.ingredients(data) else (data["items"] as? JsonArray)?.map { it.jsonObject }.orEmpty()).ifEmpty { listOf(buildJsonObject { put("title", ""); put("quantity", ""); put("category", "") }) }))
            },
        )
    }
    val validationError = remember { mutableStateOf("") }
    val showErrors = remember { mutableStateOf(false) }
    val discardConfirm = remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    val pendingScrollIndex = remember { mutableIntStateOf(0) }
    // Keyed on the form object, so each new form value saves a draft. Its date falls back to the
    // data's date.
    LaunchedEffect(form.value) {
        model.updateDraft(editorDraft(draftId, kind, base, draft, newSeriesId, data, snapshot, form))
    }
    // Each toggle of the discard confirmation scrolls the editor back to the top.
    LaunchedEffect(discardConfirm.value) { scroll.scrollTo(0) }
    // A change in the model error hides field validation errors again.
    LaunchedEffect(state.error) { showErrors.value = false }
    // True when the replica outbox holds an entry for this record's id, or for the new series id
    // when there is no base record. False when there is no replica.
    val sameOutbox = model.replica?.outbox?.any { it.entityId == (base?.id ?: newSeriesId) } == true
    // The lambda reads discardConfirm when it is called, so a first close only dismisses the
    // confirmation.
    val onClose = remember(model, householdId, kind, base, data, snapshot, draft, onDismiss) {
        {
            if (discardConfirm.value) {
                discardConfirm.value = false
            } else {
                keepEditorDraft(model, householdId, onDismiss, draftId, kind, base, draft, newSeriesId, data, snapshot, form)
            }
        }
    }
    val title: @Composable () -> Unit = { collaborationEditorTitle(base, kind, discardConfirm) }
    val action: @Composable () -> Unit = {
        CalendarCollaborationEditorForm(scroll, pendingScrollIndex, validationError, snapshot, canWrite, kind, base, model, onDismiss, state, sameOutbox, discardConfirm, form, data, draftId)
    }
    val content: @Composable () -> Unit = {
        collaborationEditorSaveButton(kind, data, base, snapshot, model, draft, onDismiss, canWrite, state, sameOutbox, discardConfirm, form, showErrors, draftId, newSeriesId, validationError, pendingScrollIndex)
    }
    val controls: @Composable () -> Unit = {
        collaborationEditorCancelButton(model, householdId, kind, base, data, snapshot, draft, onDismiss, discardConfirm, draftId, newSeriesId, form, showErrors)
    }
    // The four section lambdas are passed in the order title, action, content, controls.
    CalendarEditorDialog(
        true,
        false,
        onClose,
        title,
        action,
        content,
        controls,
    )
}
/*
 * Keeps the collaboration editor's form as one JsonObject inside Compose state and turns it into
 * saved drafts. Every edit swaps in a whole new object, and small accessors read and write that
 * state. editorData reads the current form and builds kind-specific record data. editorDraft wraps
 * that data, together with the raw form, into a CalendarDraft. keepEditorDraft builds that draft
 * when it is called and passes it to the model's saveDraft.
 */
// State access for the collaboration editor and the builders that turn the editor form
// into record data and drafts.
private fun editorForm(state: MutableState<JsonObject>): JsonObject = state.value
private fun writeEditorForm(state: MutableState<JsonObject>, value: JsonObject) { state.value = value }
private fun writeEditorText(state: MutableState<String>, value: String) { state.value = value }
private fun editorFlag(state: MutableState<Boolean>) = state.value
private fun writeEditorFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun editorMenuExpanded(state: MutableState<Boolean>) = state.value
private fun writeEditorMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun editorCount(state: MutableIntState) = state.intValue
private fun writeEditorCount(state: MutableIntState, value: Int) { state.intValue = value }

internal fun editorValue(state: MutableState<JsonObject>, key: String): String =
    collabText(editorForm(state), key)

internal fun setEditorValue(state: MutableState<JsonObject>, key: String, value: JsonElement) {
    // The plus operator returns a new map in which an existing key is overwritten, and assigning a
    // fresh object is what notifies state observers.
    writeEditorForm(state, JsonObject(editorForm(state) + (key to value)))
}

internal fun editorData(
    kind: String,
    base: JsonObject,
    record: CalendarRecord?,
    snapshot: Snapshot,
    state: MutableState<JsonObject>
): JsonObject = buildJsonObject {
    // Only titles are trimmed here; instructions, notes and category keep their surrounding
    // spaces.
    put("title", editorValue(state, "title").trim())
    when (kind) {
        "recipe" -> {
            // A missing or non-array "rows" gives no rows, but a row that is not an object makes
            // jsonObject throw.
            val rows = (editorForm(state)["rows"] as? JsonArray).orEmpty()
            put("ingredients", JsonArray(rows.map { JsonPrimitive(collabText(it.jsonObject, "title").trim()) }))
            put("ingredientDetails", JsonArray(rows.map {
                // Each detail row keeps all its fields; only "title" is replaced by its trimmed
                // text.
                JsonObject(it.jsonObject + ("title" to JsonPrimitive(collabText(it.jsonObject, "title").trim())))
            }))
            put("instructions", editorValue(state, "instructions"))
        }
        "listTemplate" -> {
            put("category", editorValue(state, "category"))
            // Template rows are copied unchanged, untrimmed, with an empty array as the fallback.
            put("items", editorForm(state)["rows"] ?: JsonArray(emptyList()))
        }
        "item" -> {
            put("listId", editorValue(state, "listId"))
            put("quantity", editorValue(state, "quantity"))
            put("category", editorValue(state, "category"))
            // The stored element is copied as is, so a non-boolean value passes through.
            put("completed", editorForm(state)["completed"] ?: JsonPrimitive(false))
        }
        "mealPreferences" -> {
            put("notes", editorValue(state, "notes"))
        }
        "list" -> {
            put("category", editorValue(state, "category"))
            val form = editorForm(state)
            // Prefer members picked in the form, then the stored record, then the base data
            val members = when {
                form.containsKey("memberIds") -> form
                // For example, if the form and base both lack memberIds and the record's data
                // holds ["a"], the record's data is read; null data falls back to base.
                !base.containsKey("memberIds") && record != null -> record.data ?: base
                else -> base
            }
            val validMembers = snapshot.members.map { it.id }.toSet()
            // Ids absent from the snapshot are dropped, so ["a","x"] with members a and b keeps
            // only ["a"].
            val selected = calendarListMemberIds(members).filter { it in validMembers }
            put("memberIds", JsonArray(selected.map(::JsonPrimitive)))
        }
        "meal" -> {
            put("date", editorValue(state, "date"))
            put("slot", editorValue(state, "slot"))
            // An empty recipeId is stored as JSON null rather than an empty string.
            put("recipeId", editorValue(state, "recipeId").takeIf { it.isNotEmpty() }
                ?.let(::JsonPrimitive) ?: JsonNull)
            put("notes", editorValue(state, "notes"))
        }
    }
    if (kind in listOf("recipe", "meal", "mealPreferences")) {
        // Unparsable text becomes 0; "4 " fails toIntOrNull because of the space and also gives 0.
        put("servings", JsonPrimitive(editorValue(state, "servings").toIntOrNull() ?: 0))
    }
    if (kind in listOf("recipe", "mealPreferences")) {
        // Input "a, ,b" gives ["a","b"], because blank entries are filtered out after trimming.
        val tags = editorValue(state, "tags").split(',').map(String::trim).filter(String::isNotEmpty)
        put("tags", JsonArray(tags.map(::JsonPrimitive)))
    }
}

/**
 * With no record, revision is 0 and the id is null; the request id is reused from the draft being
 * edited, otherwise draftId.
 */
private fun editorDraft(
    draftId: String,
    kind: String,
    record: CalendarRecord?,
    editingDraft: CalendarDraft?,
    recurrence: String,
    base: JsonObject,
    snapshot: Snapshot,
    state: MutableState<JsonObject>
): CalendarDraft = CalendarDraft(
    draftId,
    kind,
    record?.id,
    record?.revision ?: 0L,
    record,
    editorData(kind, base, record, snapshot, state),
    "series",
    null,
    editingDraft?.requestId ?: draftId,
    recurrence,
    Instant.now().toString(),
    buildJsonObject {
        // Stores the untouched form beside the built data, so fields that editorData drops or
        // trims survive in the draft.
        put("collaborationForm", editorForm(state))
    }
)

internal fun keepEditorDraft(
    model: CalendarModel,
    key: String,
    openRoot: () -> Unit,
    draftId: String,
    kind: String,
    record: CalendarRecord?,
    editingDraft: CalendarDraft?,
    recurrence: String,
    base: JsonObject,
    snapshot: Snapshot,
    state: MutableState<JsonObject>
) {
    // The draft is built at call time, so it captures the form as it is now; openRoot goes to
    // saveDraft unchanged.
    model.saveDraft(
        key,
        editorDraft(draftId, kind, record, editingDraft, recurrence, base, snapshot, state),
        openRoot
    )
}
/*
 * The workspace's parts that stood under no other name: the selected list's panel, the meal
 * preferences card, the panel of an item or meal whose parent was never created, the preview rows,
 * the meal week's cells and day column, the recipe explorer's filters, cards and menu, the rail
 * that pages the display's meal week, and the editor's title, labels and buttons.
 */
// The selected list: its items in order, each ticked, moved (long-press drag or the accessibility
// actions) and removed (swipe left or the accessibility action); "Add item" opens the item editor.
@Composable
private fun ColumnScope.CollaborationListPanel(
    model: CalendarModel, list: CalendarRecord, items: List<CalendarRecord>, hidden: Set<String>, hide: (String) -> Unit,
    canWrite: Boolean, batchReady: Boolean, onEdit: (String, CalendarRecord?, JsonObject?) -> Unit,
    displayMode: Boolean, completedFilter: String, onFilter: (String) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(collabText(list.data, "title"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        if (canWrite) TextButton({ onEdit("list", list, null) }) { Text(calendarText("Edit")) }
    }
    if (displayMode) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("All", "Remaining").forEach { FilterChip(completedFilter == it, { onFilter(it) }, label = { Text(calendarText(it)) }) }
    }
    val shown = items.sortedWith(calendarCollaborationOrder)
        .filter { it.id !in hidden && (completedFilter != "Remaining" || it.data["completed"] != JsonPrimitive(true)) }
    val ids = shown.map { it.id }
    val centers = remember(list.id) { mutableMapOf<String, Float>() }
    if (shown.isEmpty()) Text(calendarText("No items yet"))
    shown.forEach { item ->
        key(item.id) {
            val onMove = { anchor: String, after: Boolean -> reorder(batchReady, model, item.id, anchor, after, list.id) }
            val onRemove: () -> Unit = { hide(item.id); model.writeCollaborationRecord(item.kind, item, null) }
            Row(
                Modifier.fillMaxWidth().testTag("collaboration-item-${item.id}")
                    .calendarListReorder(item.id, ids, centers, false, batchReady, onMove)
                    .calendarItemRemoveGesture(item.id, canWrite, onRemove)
                    .collaborationMoveActions(item, ids, batchReady, onMove, onRemove.takeIf { canWrite }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(item.data["completed"] == JsonPrimitive(true), { model.setListItemChecked(item, it) }, enabled = canWrite)
                val quantity = collabText(item.data, "quantity")
                Text(collabText(item.data, "title") + if (quantity.isBlank()) "" else " · $quantity", Modifier.weight(1f))
                if (canWrite) TextButton({ onEdit("item", item, null) }) { Text(calendarText("Edit")) }
            }
        }
    }
    if (canWrite) OutlinedButton({ onEdit("item", null, buildJsonObject { put("listId", list.id) }) }, Modifier.testTag("collaboration-add-item")) {
        Text(calendarText("Add item"))
    }
}

@Composable
private fun ColumnScope.CollaborationMealPreferences(preferences: CalendarRecord?, canWrite: Boolean, onEdit: (String, CalendarRecord?, JsonObject?) -> Unit) {
    Text(collabText(preferences?.data ?: JsonObject(emptyMap()), "title", calendarText("Family food preferences")), style = MaterialTheme.typography.titleMedium)
    preferences?.let { Text(listOf(collabText(it.data, "notes"), recipeTags(it).joinToString(", ")).filter(String::isNotBlank).joinToString(" · ")) }
    if (canWrite) TextButton({ onEdit("mealPreferences", preferences, null) }) { Text(calendarText("Edit")) }
}

@Composable
private fun CollaborationPreviewRows(preview: CollaborationPreview, presentation: CalendarPresentationPolicy.Resolved) {
    Column(Modifier.testTag("collaboration-preview"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(calendarText("{0} added · {1} changed · {2} already present", listOf(preview.createdCount, preview.changedCount, preview.skippedCount)))
        preview.rows.take(100).forEach { row ->
            val date = if (row.date.isEmpty()) "" else " · " + CalendarPresentationPolicy.civilDate(row.date, presentation.locale) + " · " + calendarDomainText("mealSlot", row.slot)
            Text(listOf(row.title, row.quantity).filter(String::isNotBlank).joinToString(" · ") + date)
        }
    }
}

@Composable
internal fun DisplayMealWeekDateContent(date: LocalDate, presentation: CalendarPresentationPolicy.Resolved, today: LocalDate) {
    Text(CalendarPresentationPolicy.number(date.dayOfMonth, presentation.locale), Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (date == today) Color.White else CalendarDesign.ink, fontWeight = FontWeight.Bold)
}

// One cell of the meal week: its meals, each opening the meal editor, or the add label.
@Composable
internal fun MealCellContent(reference: Boolean, notes: List<CalendarRecord>, writable: Boolean, open: () -> Unit, onEdit: (String, CalendarRecord?, JsonObject?) -> Unit, pending: Set<String>) {
    Column(Modifier.padding(if (reference) 6.dp else 4.dp)) {
        notes.forEach { meal ->
            TextButton({ onEdit("meal", meal, null) }, Modifier.testTag("collaboration-meal-${meal.id}"), contentPadding = PaddingValues(2.dp)) { CalendarMealRecordLabel(meal, pending) }
        }
        if (notes.isEmpty() && writable) CalendarMealAddLabel()
    }
}

@Composable
internal fun RowScope.CalendarMealRecordLabel(record: CalendarRecord, pending: Set<String>) = CalendarPhoneMealWeekLabel(record, pending)()

@Composable
internal fun CalendarMealAddLabel() = Text("+ " + calendarText("Add"), color = CalendarDesign.muted)

@Composable
private fun BoxWithConstraintsScope.CalendarPhoneMealWeekContent(
    weekDates: List<LocalDate>, locale: CalendarPresentationPolicy.Resolved, recordsByDay: Map<Pair<String, String>, List<CalendarRecord>>,
    editable: Boolean, cardAction: (String, CalendarRecord?, JsonObject?) -> Unit, tags: Set<String>,
) = MealWeekContent(false, 0.dp, weekDates, Locale.forLanguageTag(locale.locale), LocalDate.now(), locale, recordsByDay, cardAction, editable, tags)

// One day of the display's meal rail: the date and that day's dinner slot.
@Composable
private fun CalendarMealDayColumn(
    date: LocalDate, today: LocalDate, locale: Locale, dayRecords: List<CalendarRecord>, editable: Boolean,
    cardAction: (String, CalendarRecord?, JsonObject?) -> Unit, fill: Boolean, modifier: Modifier, tags: Set<String>,
) {
    val presentation = LocalCalendarPresentation.current
    Surface(modifier.then(if (fill) Modifier.fillMaxHeight() else Modifier), shape = RoundedCornerShape(14.dp), color = if (date == today) CalendarDesign.paleBlue else Color.White) {
        Column {
            Text(date.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, locale), Modifier.padding(8.dp), fontWeight = FontWeight.Medium)
            DisplayMealWeekDateContent(date, presentation, today)
            CalendarMealSlotContent(dayRecords, editable, date, "dinner", presentation, cardAction, tags)
        }
    }
}

@Composable
private fun lorsazaOrange(): Color = Color(0xFFF08A24)

@Composable
private fun ColumnScope.recipeFilterMenuContent(slot: String, onSlot: (String) -> Unit, onClose: () -> Unit) {
    (listOf("") + calendarMealSlots).forEach { value ->
        DropdownMenuItem({ Text(if (value.isEmpty()) calendarText("All") else calendarDomainText("mealSlot", value)) }, { onSlot(value); onClose() },
            trailingIcon = { if (slot == value) Icon(Icons.Filled.Check, null) })
    }
}

@Composable
private fun recipeFilterChipsContent(slot: String, onSlot: (String) -> Unit) {
    (listOf("") + calendarMealSlots).forEach { value ->
        FilterChip(slot == value, { onSlot(value) }, label = { Text(if (value.isEmpty()) calendarText("All") else calendarDomainText("mealSlot", value)) })
    }
}

// A starter recipe's card: picture, text and ingredients, "Save recipe" while it isn't saved and
// "Use recipe"; the menu button opens the card's menu.
@Composable
private fun RecipeStarterCard(recipe: CalendarStarterRecipe, saved: Boolean, enabled: Boolean, onUse: () -> Unit, onMenu: () -> Unit, onApply: ((JsonObject) -> Unit)?, menu: @Composable () -> Unit) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CalendarRecipeCardContent(recipe, calendarText(recipe.title), enabled, null, onApply.takeUnless { saved }) { _, _ -> onUse() }
        Box {
            IconButton(onMenu, Modifier.calendarDescription("More")) { Icon(Icons.Rounded.MoreVert, null) }
            menu()
        }
    }
}

@Composable
private fun RecipeActionMenu(saved: Boolean, expanded: Boolean, onDismiss: () -> Unit, onUse: () -> Unit, onApply: ((JsonObject) -> Unit)?) {
    CalendarDropdownMenu(expanded, onDismiss) {
        DropdownMenuItem({ Text(calendarText(if (saved) "Use saved recipe" else "Use recipe")) }, { onDismiss(); onUse() })
    }
}

@Composable
internal fun ColumnScope.RecipeMenuContent(menu: MutableState<Boolean>, onPick: (CalendarStarterRecipe, CalendarRecord) -> Unit, recipe: CalendarStarterRecipe, saved: CalendarRecord, writable: Boolean, onSaveRecipe: (JsonObject) -> Unit, title: String) {
    DropdownMenuItem({ Text(calendarText("Use recipe")) }, { menu.value = false; onPick(recipe, saved) }, enabled = writable)
}

@Composable
private fun RecipeChipLabel(target: CalendarRecord) = Text(collabText(target.data, "title"))

@Composable
internal fun CalendarRecord.ChipLabel() = Text(collabText(data, "title"))

@Composable
internal fun JsonObject.TemplateLabel() = Text(calendarText("Use template"))

private fun readTab(state: MutableState<String>): String = state.value
private fun readTargetsExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun readVisibleCount(state: MutableState<Int>): Int = state.value
private fun writeVisibleCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun writeSelectedTargetId(state: MutableState<String>, value: String) { state.value = value }

@Composable
private fun recipeCardContent(
    record: CalendarRecord, isEditing: Boolean, tab: MutableState<String>, onSave: (String, CalendarRecord?, JsonObject?) -> Unit, date: MutableState<LocalDate>,
    canAddRecipe: Boolean, draft: MutableState<String?>, model: CalendarModel, preview: MutableState<CollaborationPreview?>, selectedId: String?,
    calendarState: CalendarState, selectedIds: Set<String>,
) = Column { CalendarRecipeCard(record, isEditing, tab, onSave, date, canAddRecipe, draft, model, preview, selectedId ?: "new", calendarState, selectedIds) }

@Composable
private fun recipeSurfaceContent(
    title: String, isEditing: Boolean, tab: MutableState<String>, onSave: (String, CalendarRecord?, JsonObject?) -> Unit, date: MutableState<LocalDate>,
    record: CalendarRecord, canAddRecipe: Boolean, cardExpanded: MutableState<Boolean>, calendarState: CalendarState, selectedId: String?,
    selectedIds: Set<String>, draft: MutableState<String?>, model: CalendarModel, preview: MutableState<CollaborationPreview?>,
) = RecipePageContent(title, isEditing, tab, onSave, date, record, canAddRecipe, cardExpanded, calendarState, selectedId, selectedIds, draft, model, preview)

@Composable
private fun CalendarIconButton(icon: ImageVector, label: String, onClick: () -> Unit) =
    TextButton(onClick) { Icon(icon, null, Modifier.size(18.dp)); Text(calendarText(label), Modifier.padding(start = 6.dp)) }

// The display's meal week pager: the shown week and arrows that move it a week.
internal class CalendarPagedRangeState(val anchor: MutableState<LocalDate>, val resolved: CalendarPresentationPolicy.Resolved)

@Composable
private fun rememberPagedRangeState(anchor: MutableState<LocalDate>, resolved: CalendarPresentationPolicy.Resolved) =
    remember(anchor, resolved) { CalendarPagedRangeState(anchor, resolved) }

@Composable
private fun TwoRowBarRail(modifier: Modifier, state: CalendarPagedRangeState, modeIcon: ImageVector, onMove: (LocalDate) -> Unit) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(modeIcon, null, Modifier.size(18.dp))
        TextButton({ state.anchor.value = state.anchor.value.minusDays(7); onMove(state.anchor.value) }) { Text("‹") }
        Text(CalendarPresentationPolicy.civilDate(state.anchor.value.toString(), state.resolved.locale))
        TextButton({ state.anchor.value = state.anchor.value.plusDays(7); onMove(state.anchor.value) }) { Text("›") }
    }
}

// Clears focus and scrolls the editor to its top, where a new error shows.
internal fun editorErrorEffect(manager: FocusManager, scroll: ScrollState, attempt: MutableIntState, error: MutableState<String>): suspend CoroutineScope.() -> Unit = {
    if (attempt.intValue > 0 && error.value.isNotEmpty()) {
        manager.clearFocus(true)
        scroll.animateScrollTo(0)
    }
}

@Composable
private fun collaborationEditorTitle(base: CalendarRecord?, kind: String, browseRecipes: MutableState<Boolean>) {
    Text(if (browseRecipes.value) calendarText("Choose a recipe") else editorTitle(kind, base == null))
}

private fun editorTitle(kind: String, new: Boolean): String = calendarText(
    (if (new) "New " else "Edit ") + mapOf("list" to "list", "item" to "item", "listTemplate" to "list template", "recipe" to "recipe", "meal" to "meal", "mealPreferences" to "food preferences").getValue(kind),
)

// Save: the built record data must pass the collaboration rules, else the first error shows.
@Composable
private fun collaborationEditorSaveButton(
    kind: String, data: JsonObject, base: CalendarRecord?, snapshot: Snapshot, model: CalendarModel, draft: CalendarDraft?, onDismiss: () -> Unit,
    canWrite: Boolean, state: CalendarState, pending: Boolean, browseRecipes: MutableState<Boolean>, form: MutableState<JsonObject>,
    showErrors: MutableState<Boolean>, draftId: String, newSeriesId: String, error: MutableState<String>, errorAttempt: MutableIntState,
) {
    if (browseRecipes.value) return
    Button({
        val built = editorDraft(draftId, kind, base, draft, newSeriesId, data, snapshot, form)
        runCatching { CalendarCollaborationPolicy.validate(kind, built.data) }
            .onSuccess { error.value = ""; model.commitCollaborationDraft(built, onDismiss) }
            .onFailure { error.value = it.message.orEmpty(); showErrors.value = true; errorAttempt.intValue += 1 }
    }, Modifier.testTag("collaboration-save"), enabled = canWrite && !state.busy && !pending) { Text(calendarText("Save")) }
}

// Cancel: back to the form while browsing recipes, else the draft is dropped and the editor closes.
@Composable
private fun collaborationEditorCancelButton(
    model: CalendarModel, householdId: String, kind: String, base: CalendarRecord?, data: JsonObject, snapshot: Snapshot, draft: CalendarDraft?,
    onDismiss: () -> Unit, browseRecipes: MutableState<Boolean>, draftId: String, newSeriesId: String, form: MutableState<JsonObject>, showErrors: MutableState<Boolean>,
) {
    TextButton({ if (browseRecipes.value) browseRecipes.value = false else model.discardDraft(draftId, onDismiss) }) {
        Text(calendarText(if (browseRecipes.value) "Back" else "Cancel"))
    }
}

@Composable
internal fun FlowRowScope.assignedMemberChips(snapshot: Snapshot, memberIds: List<String>, write: Boolean, form: MutableState<JsonObject>) {
    snapshot.members.forEach { member ->
        val selected = member.id in memberIds
        FilterChip(selected, {
            setEditorValue(form, "memberIds", JsonArray((if (selected) memberIds - member.id else memberIds + member.id).map(::JsonPrimitive)))
        }, label = { Text(member.name) }, enabled = write)
    }
}

@Composable internal fun listChipLabel(list: CalendarRecord) = Text(collabText(list.data, "title"))
@Composable internal fun rowRemoveLabel(index: Int) = Text(calendarText("Remove row {0}", listOf(index + 1)))
@Composable internal fun addRowLabel(kind: String) = Text(calendarText(if (kind == "recipe") "Add ingredient" else "Add item"))
@Composable internal fun mealSlotLabel(slot: String) = Text(calendarDomainText("mealSlot", slot))
@Composable internal fun browseRecipesLabel() = Text(calendarText("Browse recipes"))
@Composable internal fun noRecipeChipLabel() = Text(calendarText("Custom meal"))
@Composable internal fun recipeChipLabel(title: String) = Text(title)
@Composable internal fun editorActionLabel(kind: String, delete: Boolean) = Text(calendarText(if (kind == "recipe") "Archive recipe" else "Delete"))

// Recipes a household hid stay saved; the recipe page shows them as hidden.
internal fun CalendarState.isHidden(kind: String, id: String): Boolean =
    snapshot?.records?.firstOrNull { it.kind == kind && it.id == id }?.data?.get("hidden") == JsonPrimitive(true)

// The key a record's queued work goes under (its entity id).
internal fun CalendarState.draftKey(kind: String, id: String): String = id

// Archiving asks the backend for a plan like any other change; the preview shows it.
internal fun recipeArchivePreview(recipe: CalendarRecord) = recipeArchive(recipe, "keep", "Archive (keep linked events)")
internal fun recipeDeletePreview(recipe: CalendarRecord) = recipeArchive(recipe, "delete", "Archive and delete linked events")
private fun recipeArchive(recipe: CalendarRecord, mode: String, title: String) = CollaborationPreview(
    UUID.randomUUID().toString(), CollaborationIntent("archive", recipeId = recipe.id, mode = mode), "", calendarText(title), 0, 1, 0,
    listOf(CollaborationPreviewRow(recipe.id, collabText(recipe.data, "title"), "recipe", "archive", "", "", "", "")),
)
