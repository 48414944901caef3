/*
 * Drives the phone's start activity through shared lists and meal planning by tapping the Compose
 * UI, then checks the outcome as records in the backend state seeded for one household. Each test
 * either signs in or opens a hub tile, acts on nodes found by text or test tag, and then waits
 * with `waitFor`, `waitForRecord` or `idle`, because saves reach the backend asynchronously.
 * `records()` runs the main looper before every read, so a check sees whatever the model has
 * already posted. Batch actions such as templates, week copies and shopping go through a preview
 * whose counts are asserted before it is applied.
 */
package app.lorsaza.calendar.phone

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import app.lorsaza.calendar.core.CalendarCollaborationPolicy
import app.lorsaza.calendar.core.CalendarRecord
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The phone's jobs P18 (shared lists) and P19 (meals and recipes) from its start activity, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
class CollaborationTest : PhoneStartTest() {
    /**
     * Seeded when the test class is built, so every test works in this household. The `groceries`
     * list below belongs to it, and `item` and `liveItems` default to that list.
     */
    private val account = backend.state.seedHousehold(email, householdName = "Rivera")
    private val groceries = seed("list", buildJsonObject { put("title", "Groceries"); put("category", "Shopping") })

    @Test
    fun p18MakesAListAddsReordersAndRemovesItemsThenUndoesTheReorder() {
        signIn()
        // The home's lists show under its "Shared lists" chip, with their New list button.
        waitFor("Shared lists").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("New list").performScrollTo().performClick()
        rule.onNodeWithTag("collaboration-title").performTextReplacement("Weekend")
        idle()
        rule.onNodeWithTag("collaboration-save").performClick()
        // The new list's id is kept because items are tied to their list through `listId`.
        val list = waitForRecord { it.kind == "list" && text(it, "title") == "Weekend" }
        waitFor("Weekend").performScrollTo().performClick()
        waitFor("No items yet")
        rule.onNodeWithTag("collaboration-add-item").performScrollTo().performClick()
        rule.onNodeWithTag("collaboration-title").performTextReplacement("Milk")
        idle()
        rule.onNodeWithTag("collaboration-save").performClick()
        val milk = waitForRecord { it.kind == "item" && text(it, "title") == "Milk" && text(it, "listId") == list.id }
        waitFor("Milk")
        idle()
        // The template adds its items the list doesn't hold yet, as one batch.
        rule.onAllNodes(hasText("Use template"))[0].performScrollTo().performClick()
        // The list holds only Milk at this point, so the template adds three new items and finds
        // one already present. After the batch is applied, the sorted titles are Apples, Bread,
        // Eggs and Milk.
        waitFor("3 added · 0 changed · 1 already present")
        rule.onNodeWithTag("collaboration-preview-apply").performClick()
        waitForRecord { it.kind == "collaborationBatch" && text(it, "action") == "template" }
        assertEquals(listOf("Apples", "Bread", "Eggs", "Milk"), liveItems(list.id))
        idle()
        // The accessible move: Milk one place up or down, applied at once as a reorder batch.
        val move = rule.onNodeWithTag("collaboration-item-${milk.id}").fetchSemanticsNode().config[SemanticsActions.CustomActions]
            .map { it.label }.first { it.startsWith("Move Milk") }
        rule.onNodeWithTag("collaboration-item-${milk.id}").performCustomAccessibilityActionWithLabel(move)
        val reorder = waitForRecord { it.kind == "collaborationBatch" && text(it, "action") == "reorder" }
        // The reorder gives every one of the four items a non-empty `orderKey`.
        assertEquals(4, items(list.id).count { text(it, "orderKey").isNotEmpty() })
        idle()
        val apples = items(list.id).first { text(it, "title") == "Apples" }
        rule.onNodeWithTag("collaboration-item-${apples.id}").performCustomAccessibilityActionWithLabel("Remove Apples")
        // A removal marks the record as deleted rather than dropping it, so the wait reads the
        // `deleted` flag of the same id.
        rule.waitUntil(40_000) { records().first { it.id == apples.id }.deleted }
        idle()
        // Undo puts back the order of the items the reorder touched; the removed one stays removed.
        rule.onNode(hasText("Undo") and hasAnyAncestor(hasTestTag("collaboration-receipt-${reorder.id}"))).performScrollTo().performClick()
        waitForRecord { it.id == reorder.id && text(it, "status") == "undone" }
        rule.waitUntil(40_000) { rule.onAllNodes(hasText(" · Undone · ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("Bread", "Eggs", "Milk"), liveItems(list.id))
        // After the undo no item keeps an `orderKey`. Apples stays removed, so three titles
        // remain.
        assertEquals(0, items(list.id).count { text(it, "orderKey").isNotEmpty() })
    }

    @Test
    fun p18APreviewThatNoLongerMatchesTheListsIsRefused() {
        open("lists", "Groceries")
        rule.onAllNodes(hasText("Use template"))[0].performScrollTo().performClick()
        // The Groceries list starts empty, so all four template items count as added.
        waitFor("4 added · 0 changed · 0 already present")
        // Eggs is seeded straight into the backend after the preview was computed, so applying it
        // meets lists that no longer match what the preview saw.
        item("Eggs")
        rule.onNodeWithTag("collaboration-preview-apply").performClick()
        // The refusal is read from the model's `error` state rather than from the screen. Only the
        // seeded Eggs remains afterwards.
        rule.waitUntil(40_000) { rule.activity.model.state.value.error == "The lists changed since this preview. Preview the change again." }
        assertEquals(listOf("Eggs"), liveItems())
    }

    @Test
    fun p19PlansAMealFromARecipeCopiesTheWeekAndShopsTheRecipe() {
        val recipe = seed("recipe", buildJsonObject {
            put("title", "Pancakes"); put("instructions", "Mix and fry."); put("servings", 4)
            putJsonArray("ingredientDetails") {
                addJsonObject { put("title", "Flour"); put("quantity", "200 g"); put("category", "") }
                addJsonObject { put("title", "Eggs"); put("quantity", "2"); put("category", "") }
            }
        })
        val today = LocalDate.now(ZoneId.of("Europe/Berlin"))
        // Finds the Monday of the current week in the Berlin zone. For a Thursday,
        // `dayOfWeek.value` is 4, so 4 − 1 = 3 days are subtracted.
        val monday = today.minusDays((today.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
        open("meals", "Meal week")
        // The add button's tag joins the ISO date with the slot name.
        rule.onNodeWithTag("collaboration-meal-add-$monday-dinner").performScrollTo().performClick()
        // Chips take the semantics click: Robolectric's injected tap doesn't reach a FilterChip here.
        rule.onNodeWithText("Pancakes").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        idle()
        rule.onNodeWithTag("collaboration-save").performClick()
        waitForRecord { it.kind == "meal" && text(it, "recipeId") == recipe.id && text(it, "date") == "$monday" && text(it, "slot") == "dinner" }
        waitFor("Pancakes")
        idle()
        rule.onNodeWithText("Copy selected week").performScrollTo().performClick()
        // Copying the week finds the single Monday dinner, and the wait below expects it seven
        // days later with the same recipe.
        waitFor("1 added · 0 changed · 0 already present")
        rule.onNodeWithTag("collaboration-preview-apply").performClick()
        waitForRecord { it.kind == "meal" && text(it, "date") == "${monday.plusDays(7)}" && text(it, "recipeId") == recipe.id }
        idle()
        rule.onNodeWithTag("collaboration-meal-tab-recipes").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Add to shopping list").performScrollTo().performClick()
        // Both of the recipe's ingredients are new to Groceries. `liveItems` sorts them, so the
        // final wait expects Eggs and then Flour.
        waitFor("2 added · 0 changed · 0 already present")
        rule.onNodeWithTag("collaboration-preview-apply").performClick()
        rule.waitUntil(40_000) { liveItems() == listOf("Eggs", "Flour") }
    }

    @Test
    // P19 from a recipe card: edit it, plan it through the meal editor's recipe picker, then archive it from its editor.
    fun p19EditsARecipePicksItForAMealAndArchivesIt() {
        val recipe = seed("recipe", buildJsonObject {
            put("title", "Pancakes"); put("instructions", "Mix and fry."); put("servings", 4)
            putJsonArray("ingredientDetails") { addJsonObject { put("title", "Flour"); put("quantity", "200 g"); put("category", "") } }
        })
        val today = LocalDate.now(ZoneId.of("Europe/Berlin"))
        val monday = today.minusDays((today.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
        open("meals", "Meal week")
        rule.onNodeWithTag("collaboration-meal-tab-recipes").performSemanticsAction(SemanticsActions.OnClick)
        // The matcher is kept so it can be used again when archiving. The ancestor tag limits it
        // to this recipe's card.
        val edit = hasText("Edit") and hasAnyAncestor(hasTestTag("collaboration-recipe-${recipe.id}"))
        rule.onNode(edit).performScrollTo().performClick()
        rule.onNodeWithTag("collaboration-title").performTextReplacement("Crepes")
        idle()
        rule.onNodeWithTag("collaboration-save").performClick()
        // Matching the unchanged instructions as well shows that renaming the recipe kept its
        // other fields.
        waitForRecord { it.id == recipe.id && text(it, "title") == "Crepes" && text(it, "instructions") == "Mix and fry." }
        idle()
        // The meal editor's recipe picker: its saved recipes fill the meal's title and recipe.
        rule.onNodeWithTag("collaboration-meal-tab-week").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithTag("collaboration-meal-add-$monday-dinner").performScrollTo().performClick()
        waitFor("Browse recipes").performClick()
        waitFor("Saved recipes").performClick()
        // The match is limited to the picker, because "Crepes" also shows on the recipe card.
        rule.onNode(hasText("Crepes") and hasAnyAncestor(hasTestTag("collaboration-recipe-picker"))).performScrollTo().performClick()
        waitFor("Save")
        idle()
        rule.onNodeWithTag("collaboration-save").performClick()
        // Picking the recipe copies both its id and its new title into the meal.
        waitForRecord { it.kind == "meal" && text(it, "recipeId") == recipe.id && text(it, "title") == "Crepes" }
        idle()
        rule.onNodeWithTag("collaboration-meal-tab-recipes").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNode(edit).performScrollTo().performClick()
        waitFor("Archive recipe").performScrollTo().performClick()
        // Archiving marks the recipe record as deleted.
        rule.waitUntil(40_000) { records().first { it.id == recipe.id }.deleted }
    }

    /**
     * Each seeded record gets a fresh random UUID string as its id, in the current household.
     */
    private fun seed(kind: String, data: JsonObject) = backend.state.seedRecord(account.householdId, kind, data, UUID.randomUUID().toString())

    /**
     * Seeds a not yet completed item into the Groceries list, with an empty quantity and category.
     */
    private fun item(title: String) = seed("item", buildJsonObject { put("title", title); put("quantity", ""); put("category", ""); put("listId", groceries.id); put("completed", false) })

    /**
     * Reads a data field through the same policy helper the core code uses.
     */
    private fun text(record: CalendarRecord, key: String) = CalendarCollaborationPolicy.text(record.data, key)

    // The stand-in's records, once the main looper has run what the model posted (the outbox sends from there).
    private fun records(): List<CalendarRecord> {
        // Runs what the model posted to the main looper, so its outgoing requests have been
        // handled before the read.
        shadowOf(Looper.getMainLooper()).idle()
        return backend.state.records(account.householdId)
    }

    /**
     * Only live items of the given list count. Deleted ones are left out.
     */
    private fun items(listId: String) = records().filter { it.kind == "item" && !it.deleted && text(it, "listId") == listId }

    /**
     * Sorted titles let the assertions ignore the order of the list.
     */
    private fun liveItems(listId: String = groceries.id) = items(listId).map { text(it, "title") }.sorted()

    private fun waitForRecord(match: (CalendarRecord) -> Boolean): CalendarRecord {
        // Polls for up to 40 seconds. Deleted records never match.
        rule.waitUntil(40_000) { records().any { !it.deleted && match(it) } }
        // Reads again without idling the looper, and returns the first live match.
        return backend.state.records(account.householdId).first { !it.deleted && match(it) }
    }

    // The model is busy while a request runs; the workspace's batch actions wait for it.
    private fun idle() = rule.waitUntil(40_000) { !rule.activity.model.state.value.busy }

    // Signs in and opens a display's hub tile ("lists" or "meals").
    private fun open(tile: String, shown: String) {
        // A device named Kitchen is seeded so the hub shows it, and the wait on "Kitchen" holds
        // off tapping until the hub has loaded.
        backend.state.seedDevice(account.householdId, "Kitchen")
        signIn()
        waitFor("Kitchen")
        // Module tiles are tagged by their name, as in `calendar.device.module.lists`.
        rule.onNodeWithTag("calendar.device.module.$tile").performScrollTo().performClick()
        waitFor(shown)
    }

    private fun waitFor(text: String): SemanticsNodeInteraction {
        // Several nodes can share a text, so the first one in tree order is returned.
        rule.waitUntil(40_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasText(text))[0]
    }
}
