package app.lorsaza.calendar.phone

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import app.lorsaza.calendar.core.CalendarCollaborationPolicy
import app.lorsaza.calendar.core.CalendarRecord
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import app.lorsaza.calendar.stubs.CalendarHostRunner

/** The phone's jobs P18 (shared lists) and P19 (meals and recipes) from its start activity, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(CalendarHostRunner::class)
class CollaborationTest {
    private val backend = CalendarBackendStandIn()
    private val email = "ana@example.com"
    private val account = backend.state.seedHousehold(email, householdName = "Rivera")
    private val groceries = seed("list", buildJsonObject { put("title", "Groceries"); put("category", "Shopping") })

    @get:Rule(order = 0) val server = object : ExternalResource() {
        override fun before() {
            backend.start()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "app.lorsaza.calendar.phone.androidx-startup")
        }
        override fun after() = backend.close()
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun p18AddsAnItemAndRemovesAnother() {
        val milk = item("Milk")
        item("Bread")
        open("lists", "Milk")
        rule.onNodeWithTag("collaboration-add-item").performScrollTo().performClick()
        rule.onNodeWithTag("collaboration-title").performTextReplacement("Eggs")
        idle()
        rule.onNodeWithTag("collaboration-save").performClick()
        waitForRecord { it.kind == "item" && text(it, "title") == "Eggs" && text(it, "listId") == groceries.id }
        waitFor("Eggs")
        idle()
        rule.onNodeWithTag("collaboration-item-${milk.id}").performCustomAccessibilityActionWithLabel("Remove Milk")
        rule.waitUntil(40_000) { records().first { it.id == milk.id }.deleted }
        rule.waitUntil(40_000) { rule.onAllNodes(hasTestTag("collaboration-item-${milk.id}")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun p18AppliesAListTemplateThenUndoesTheBatch() {
        item("Milk")
        open("lists", "Milk")
        rule.onNodeWithText("Weekly groceries").performScrollTo()
        rule.onAllNodes(hasText("Use template"))[0].performScrollTo().performClick()
        // The preview counts the template's items the list already holds (Milk) as present.
        waitFor("3 added · 0 changed · 1 already present")
        rule.onNodeWithTag("collaboration-preview-apply").performClick()
        val batch = waitForRecord { it.kind == "collaborationBatch" && text(it, "status") == "applied" }
        assertEquals(listOf("Apples", "Bread", "Eggs", "Milk"), liveItems())
        waitFor("Apply template: Weekly groceries")
        idle()
        rule.onNodeWithTag("collaboration-receipt-${batch.id}").performScrollTo()
        rule.onNodeWithText("Undo").performScrollTo().performClick()
        waitForRecord { it.id == batch.id && text(it, "status") == "undone" }
        assertEquals(listOf("Milk"), liveItems())
    }

    @Test
    fun p18APreviewThatNoLongerMatchesTheListsIsRefused() {
        open("lists", "Groceries")
        rule.onAllNodes(hasText("Use template"))[0].performScrollTo().performClick()
        waitFor("4 added · 0 changed · 0 already present")
        item("Eggs")
        rule.onNodeWithTag("collaboration-preview-apply").performClick()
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
        val monday = today.minusDays((today.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
        open("meals", "Meal week")
        rule.onNodeWithTag("collaboration-meal-add-$monday-dinner").performScrollTo().performClick()
        // Chips take the semantics click: Robolectric's injected tap doesn't reach a FilterChip here.
        rule.onNodeWithText("Pancakes").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        idle()
        rule.onNodeWithTag("collaboration-save").performClick()
        waitForRecord { it.kind == "meal" && text(it, "recipeId") == recipe.id && text(it, "date") == "$monday" && text(it, "slot") == "dinner" }
        waitFor("Pancakes")
        idle()
        rule.onNodeWithText("Copy selected week").performScrollTo().performClick()
        waitFor("1 added · 0 changed · 0 already present")
        rule.onNodeWithTag("collaboration-preview-apply").performClick()
        waitForRecord { it.kind == "meal" && text(it, "date") == "${monday.plusDays(7)}" && text(it, "recipeId") == recipe.id }
        idle()
        rule.onNodeWithTag("collaboration-meal-tab-recipes").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Add to shopping list").performScrollTo().performClick()
        waitFor("2 added · 0 changed · 0 already present")
        rule.onNodeWithTag("collaboration-preview-apply").performClick()
        rule.waitUntil(40_000) { liveItems() == listOf("Eggs", "Flour") }
    }

    private fun seed(kind: String, data: JsonObject) = backend.state.seedRecord(account.householdId, kind, data, UUID.randomUUID().toString())

    private fun item(title: String) = seed("item", buildJsonObject { put("title", title); put("quantity", ""); put("category", ""); put("listId", groceries.id); put("completed", false) })

    private fun text(record: CalendarRecord, key: String) = CalendarCollaborationPolicy.text(record.data, key)

    // The stand-in's records, once the main looper has run what the model posted (the outbox sends from there).
    private fun records(): List<CalendarRecord> {
        shadowOf(Looper.getMainLooper()).idle()
        return backend.state.records(account.householdId)
    }

    private fun liveItems() = records().filter { it.kind == "item" && !it.deleted }.map { text(it, "title") }.sorted()

    private fun waitForRecord(match: (CalendarRecord) -> Boolean): CalendarRecord {
        rule.waitUntil(40_000) { records().any { !it.deleted && match(it) } }
        return backend.state.records(account.householdId).first { !it.deleted && match(it) }
    }

    // The model is busy while a request runs; the workspace's batch actions wait for it.
    private fun idle() = rule.waitUntil(40_000) { !rule.activity.model.state.value.busy }

    // Signs in and opens a display's hub tile ("lists" or "meals").
    private fun open(tile: String, shown: String) {
        backend.state.seedDevice(account.householdId, "Kitchen")
        waitFor("Send code")
        rule.onNode(hasSetTextAction()).performTextInput(email)
        rule.onNodeWithText("Send code").performClick()
        waitFor("Check your inbox")
        rule.onNodeWithText("Sign in").performClick()
        waitFor("Kitchen")
        rule.onNodeWithTag("calendar.device.module.$tile").performScrollTo().performClick()
        waitFor(shown)
    }

    private fun waitFor(text: String): SemanticsNodeInteraction {
        rule.waitUntil(40_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasText(text))[0]
    }
}
