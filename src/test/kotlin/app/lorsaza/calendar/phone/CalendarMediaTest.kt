package app.lorsaza.calendar.phone

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.assertIsOn
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The photo library (P20) from the phone's start activity, against the backend stand-in. */
class CalendarMediaTest : PhoneStartTest() {
    /** The documents the system picker hands back: name and type by query, bytes by stream. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * The type comes from the text after the last dot: "notes.pdf" gives application/pdf and
         * "huge.jpg" gives image/jpeg, while any other extension gives null.
         */
        override fun getType(uri: Uri) = types[uri.lastPathSegment!!.substringAfterLast('.')]
        /**
         * The provider only answers reads, so writes return null or zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        companion object { val types = mapOf("jpg" to "image/jpeg", "pdf" to "application/pdf") }
    }

    private val account = backend.state.seedHousehold(email, householdName = "Rivera")

    @Before fun documents() {
        // This authority matches the document Uris that pick and the save test build, so the
        // resolver's queries on those Uris reach Documents.
        Robolectric.setupContentProvider(Documents::class.java, "app.lorsaza.calendar.test.documents")
    }

    @Test
    fun p20UploadsAPickedPhotoInPartsToTheLibrary() {
        // With 4096-byte parts, 10_000 bytes split into 4096 + 4096 + 1808, which is the three
        // PUTs counted below. The seeded Random keeps the bytes the same on every run.
        backend.state.mediaChunkBytes = 4096
        val bytes = Random(7).nextBytes(10_000)
        openGallery()
        pick("beach.jpg", bytes)
        waitFor("Upload").performClick()
        // Three parts of at most 4096 bytes reach the storage, and the asset keeps the file's SHA-256.
        waitFor("beach", 20_000)
        val stored = backend.state.mediaOriginal(backend.state.records(account.householdId).single { it.kind == "mediaAsset" }.id)!!
        assertTrue(stored.contentEquals(bytes))
        // Only requests logged as a successful PUT to media-store are counted, so a failed part
        // that is retried is not counted twice.
        assertEquals(3, backend.state.requests().count { it.startsWith("PUT media-store/") && it.endsWith("-> 200") })
        // Lowercase hex with two digits per byte, which gives 64 characters to compare with the
        // asset's checksum.
        val checksum = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // toString on a JSON string keeps its quotes, so they are trimmed before comparing.
        assertEquals(checksum, backend.state.records(account.householdId).single { it.kind == "mediaAsset" }.data["checksum"].toString().trim('"'))
    }

    @Test
    fun p20RefusesAnUnsupportedTypeAndAnOversizedFile() {
        // With a limit of 4096 bytes, the 5000-byte huge.jpg is over it, while the 100-byte PDF is
        // refused for its type first.
        backend.state.mediaLimitBytes = 4096
        openGallery()
        pick("notes.pdf", ByteArray(100))
        waitFor("Upload").performClick()
        waitFor("Choose JPEG, PNG, WebP, HEIC, MP4 or MOV.", 20_000)
        // A second upload started while the first one's action still runs would be dropped.
        until { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        pick("huge.jpg", ByteArray(5000))
        waitFor("Upload").performClick()
        until(20_000) { backend.state.requests().any { it.startsWith("POST households/${account.householdId}/media/uploads -> 413") } }
        // The test waits until exactly two nodes read "Failed".
        until { rule.onAllNodes(hasText("Failed")).fetchSemanticsNodes().size == 2 }
        // Neither refused file may leave an asset record behind.
        assertTrue(backend.state.records(account.householdId).none { it.kind == "mediaAsset" })
    }

    @Test
    fun p20EditsTheTitleAddsToAnAlbumAndSendsToAScreenThenRemovesIt() {
        val kitchen = backend.state.seedDevice(account.householdId, "Kitchen")
        // The album starts empty, so after the toggle below its assetIds must be exactly the
        // uploaded id.
        val album = backend.state.seedRecord(account.householdId, "mediaAlbum", buildJsonObject { put("title", "Summer"); putJsonArray("assetIds") {} })
        val id = uploadBeach()
        waitFor("beach").performClick()
        // The title field starts as "beach", the picked file's name without its extension.
        rule.onNode(hasSetTextAction() and hasText("beach")).performScrollTo().performTextReplacement("Beach day")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // The comparison includes the quotes because it uses the JSON string form.
        until { asset(id).data["title"].toString() == "\"Beach day\"" }
        // This targets the album's toggle, the one next to the text "Summer"; isEnabled waits
        // until the earlier save has finished.
        waitFor(isToggleable() and isEnabled() and hasAnySibling(hasText("Summer"))).performScrollTo().performClick()
        until { backend.state.records(account.householdId).single { it.id == album.id }.data["assetIds"].toString() == "[\"$id\"]" }
        waitFor("Send to screen", enabled = true).performScrollTo().performClick()
        waitFor("Send", enabled = true).performClick()
        // The delivery's status goes from "sent" here to "withdrawn" after the removal below.
        until { backend.state.mediaDeliveryOf(kitchen.id, id)?.status == "sent" }
        waitFor("Sent")
        // The delivery listed in the details opens that screen's look, which removes the photo from the screen.
        waitFor("Edit screen", enabled = true).performScrollTo().performClick()
        waitFor("Remove from this screen", enabled = true).performClick()
        until { backend.state.mediaDeliveryOf(kitchen.id, id)?.status == "withdrawn" }
    }

    @Test
    fun p20SavesTheOriginalToADocument() {
        val bytes = Random(3).nextBytes(6_000)
        uploadBeach(bytes)
        waitFor("beach").performClick()
        waitFor("Save to device").performScrollTo().performClick()
        // The captured intent is needed so that the result can be delivered back for that same
        // request.
        val saver = shadowOf(rule.activity).nextStartedActivityForResult
        val file = File(rule.activity.filesDir, "beach-copy.jpg")
        val document = Uri.parse("content://app.lorsaza.calendar.test.documents/document/beach-copy.jpg")
        // Writes to the chosen document go into a real file under filesDir, which can be read back
        // afterwards.
        shadowOf(rule.activity.contentResolver).registerOutputStreamSupplier(document) { FileOutputStream(file) }
        shadowOf(rule.activity).receiveResult(saver.intent, Activity.RESULT_OK, Intent().setData(document))
        // The test waits for the full length before it compares the contents, so it does not read
        // a partly written file.
        until { file.length() == bytes.size.toLong() }
        assertTrue(file.readBytes().contentEquals(bytes))
    }

    @Test
    fun p20MovesToTrashRestoresAndDeletesPermanently() {
        val id = uploadBeach()
        trash(id)
        // The trash list scrolls inside the dialog, and Close waits until the restore (and its library refresh) has ended.
        waitFor("Restore", enabled = true).performScrollTo().performClick()
        // Reload becomes enabled again only after the restore and its refresh have finished.
        waitFor("Reload", enabled = true)
        // After the restore the asset's state is back to "ready".
        assertEquals("\"ready\"", asset(id).data["state"].toString())
        waitFor("Close").performClick()
        trash(id)
        waitFor("Permanently delete", enabled = true).performScrollTo().performClick()
        // The second "Permanently delete" node, the last one, is the confirmation's button.
        rule.onAllNodes(hasText("Permanently delete")).onLast().performClick()
        // This passes once no record with the id remains undeleted.
        until { backend.state.records(account.householdId).none { it.id == id && !it.deleted } }
        assertEquals(null, backend.state.mediaOriginal(id))
    }

    @Test
    fun p20HistoryListsWhatWasSent() {
        // Every screen is chosen for an upload at first, so the photo goes to the kitchen's.
        val kitchen = backend.state.seedDevice(account.householdId, "Kitchen")
        val id = uploadBeach()
        until { backend.state.mediaDeliveryOf(kitchen.id, id)?.status == "sent" }
        rule.onNodeWithTag("calendar.device.module.history").performScrollTo().performClick()
        waitFor(hasText("beach.jpg · Kitchen · ", substring = true))
    }

    @Test
    fun p20SavesAScreensLookThenItsCaption() {
        val kitchen = backend.state.seedDevice(account.householdId, "Kitchen")
        // Seeding the photo with the kitchen as its target skips the upload, so the gallery opens
        // showing "beach" rather than its empty text.
        val id = backend.state.seedMedia(account.householdId, "beach.jpg", Random(5).nextBytes(3_000), listOf(kitchen.id)).id
        openGallery("beach")
        waitFor("beach").performClick()
        waitFor("Edit screen", enabled = true).performScrollTo().performClick()
        waitFor("Fill screen").performClick()
        waitFor("Save", enabled = true).performClick()
        // "Fill screen" is saved as the fit "cover".
        until { look(kitchen.id, id)?.fit == "cover" }
        // The library caption stays the screen's caption: no override is kept.
        assertNull(look(kitchen.id, id)?.captionOverride)
        // The dialog, titled "Edit screen" too, closes once the save is back.
        until { rule.onAllNodes(hasText("Fill screen")).fetchSemanticsNodes().isEmpty() }
        waitFor("Edit screen", enabled = true).performScrollTo().performClick()
        // The box comes back ticked, and a tap on it lets the screen have its own caption.
        waitFor(isToggleable() and hasAnySibling(hasText("Use the library caption"))).assertIsOn().performClick()
        // The details' caption stays behind the screen's own.
        rule.onAllNodes(hasSetTextAction() and hasText("Caption")).onLast().performTextReplacement("Sandcastle")
        waitFor("Save", enabled = true).performClick()
        until { look(kitchen.id, id)?.captionOverride == "Sandcastle" }
        // The caption save keeps the fit from the first save.
        assertEquals("cover", look(kitchen.id, id)?.fit)
    }

    @Test
    fun p20CreatesANewAlbum() {
        openGallery()
        waitFor("New album").performClick()
        waitFor(hasSetTextAction() and hasText("Album name")).performTextReplacement("Summer")
        waitFor("Save", enabled = true).performClick()
        until { backend.state.records(account.householdId).any { it.kind == "mediaAlbum" && it.data["title"].toString() == "\"Summer\"" } }
    }

    // A tall screen, so the parent controls and the settings fit in the dialog; 320dp wide as the other tests, since on
    // wider ones these dialogs keep being measured and the host never gets idle.
    @Config(qualifiers = "w320dp-h914dp")
    @Test
    fun p20UnlocksAScreensPhotoSettingsAfterAWrongPinAndSavesThem() {
        val kitchen = backend.state.seedDevice(account.householdId, "Kitchen")
        // The seeded PIN is 246813, so the first entry, 111111, is refused.
        backend.state.seedParentPin(account.householdId, "246813")
        openGallery()
        waitFor("Photos on Kitchen", enabled = true).performClick()
        waitFor("Send parent verification code", enabled = true).performClick()
        waitFor(hasSetTextAction() and hasText("Parent verification code")).performTextReplacement("111111")
        waitFor("Unlock parent settings", enabled = true).performClick()
        waitFor("That family PIN is not right.")
        rule.onNode(hasSetTextAction() and hasText("Parent verification code")).performTextReplacement("246813")
        waitFor("Unlock parent settings", enabled = true).performClick()
        // The unlock has taken effect once the "Parent protection" text is gone.
        until { rule.onAllNodes(hasText("Parent protection")).fetchSemanticsNodes().isEmpty() }
        waitFor("30 s").performScrollTo().performClick()
        waitFor("Save", enabled = true).performClick()
        // Choosing "30 s" is stored as photoSeconds 30.
        until { backend.state.mediaScreenSettings(kitchen.id)?.photoSeconds == 30L }
    }

    /**
     * Opens the details, moves the photo to trash, confirms with the last "Move to trash" node,
     * waits for the "trashed" state and then opens the trash list.
     */
    private fun trash(id: String) {
        waitFor("beach").performClick()
        waitFor("Move to trash").performScrollTo().performClick()
        rule.onAllNodes(hasText("Move to trash")).onLast().performClick()
        until { asset(id).data["state"].toString() == "\"trashed\"" }
        waitFor("Recently deleted").performClick()
    }

    private fun look(deviceId: String, id: String) = synchronized(backend.state) { backend.state.mediaScreens[deviceId]?.presentations?.get(id) }

    /**
     * single throws if the id is missing or appears more than once.
     */
    private fun asset(id: String) = backend.state.records(account.householdId).single { it.id == id }

    /**
     * The default bytes are seeded, so they are the same on every run. The returned id is that of
     * the only asset, so this must run while the library is still empty.
     */
    private fun uploadBeach(bytes: ByteArray = Random(5).nextBytes(3_000)): String {
        openGallery()
        pick("beach.jpg", bytes)
        waitFor("Upload").performClick()
        waitFor("beach", 20_000)
        return backend.state.records(account.householdId).single { it.kind == "mediaAsset" }.id
    }

    /**
     * signIn comes from PhoneStartTest. The default waits for the empty library's text.
     */
    private fun openGallery(shown: String = "No photos yet") {
        signIn()
        waitFor("Gallery").performClick()
        waitFor(shown)
    }

    // The picker returns one document whose bytes the resolver streams.
    private fun pick(name: String, bytes: ByteArray) {
        waitFor("Add photo or video").performScrollTo().performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        // Any other intent action fails the test here, before a result is delivered.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val document = Uri.parse("content://app.lorsaza.calendar.test.documents/document/$name")
        // The stream is registered before the result is delivered, so when the app reads the Uri
        // it gets these bytes.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(document) { bytes.inputStream() }
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
    }

    // The library's actions go on on the main thread after their requests, so its looper runs while the test waits.
    private fun until(timeout: Long = 10_000, condition: () -> Boolean) =
        rule.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    // Buttons are waited for until they are enabled, that is, until the action before them has ended.
    private fun waitFor(text: String, timeout: Long = 30_000, enabled: Boolean = false): SemanticsNodeInteraction =
        waitFor(if (enabled) hasText(text) and isEnabled() else hasText(text), timeout)

    private fun waitFor(matcher: SemanticsMatcher, timeout: Long = 30_000): SemanticsNodeInteraction {
        // This waits only until at least one node matches; onNode then requires exactly one, so a
        // matcher that still matches several nodes fails when it is used.
        until(timeout) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(matcher)
    }
}
