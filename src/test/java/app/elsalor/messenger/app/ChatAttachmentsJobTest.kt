/*
 * Tests file attachments in a direct chat between a signed-in user and a peer driven over the API.
 * PickedFilesProvider answers the document picker's metadata queries, while the file bytes come
 * from a stream registered with the shadow content resolver. The test opens a file the peer sent
 * and checks the copy handed to the viewer. It sends a picked file with a caption and checks that
 * a double tap on Send delivers it once. Finally, a file whose reported size is too large is
 * refused with the app's message. pickFile walks the attachment sheet and answers the picker's
 * request for each pick.
 */
package app.elsalor.messenger.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What a document picker's provider tells of its files: "notes.txt" with a few bytes, and "huge.bin" of 300 MB. */
class PickedFilesProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "text/plain"
    /**
     * Only metadata is served. The display name is the URI's last segment, and the size is
     * 300,000,000 for huge.bin and otherwise the 14 bytes of NOTES.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf(uri.lastPathSegment, if (uri.lastPathSegment == "huge.bin") 300_000_000L else NOTES.size.toLong()))
        }
    /**
     * Writes do nothing.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * Shared by the size the provider reports and the stream the test registers, so the two
         * always agree.
         */
        val NOTES = "meeting notes\n".toByteArray()
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatAttachmentsJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Opens the attachment sheet, picks "Файл" and answers the document picker with [name]. */
    private fun pickFile(name: String) {
        compose.onNodeWithContentDescription(compose.text(R.string.ds_composer_attach)).performClick()
        compose.waitForText("Файл")
        compose.onNodeWithText("Файл").performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // Tapping the entry must have started an ACTION_OPEN_DOCUMENT request. It is answered with
        // a content URI on the test provider's authority.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://elsalor.test.files/$name")))
        // The caption field shows once the picked file has been taken in.
        compose.waitForText(compose.text(R.string.attachment_caption))
    }

    @Test
    fun pickCaptionSendOpenReceivedAndRefuseOversizedFile() {
        // Registered under the authority that the URIs in pickFile use.
        Robolectric.buildContentProvider(PickedFilesProvider::class.java).create("elsalor.test.files")
        // Only notes.txt gets content; huge.bin has size metadata only.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(Uri.parse("content://elsalor.test.files/notes.txt")) {
            PickedFilesProvider.NOTES.inputStream()
        }
        val me = registerUser()
        compose.logIn(me)
        val peer = ThreadPeer.register()
        val chatId = runBlocking { peer.remote.createDirectChatWithUser(me.id) }
        // The peer sends a file; opening it downloads it and hands it to a viewer.
        val report = "quarterly figures".toByteArray()
        // A ServerUser is built from the peer's credentials so the peer can upload the file before
        // sending it.
        val url = ServerUser(peer.id, peer.username, peer.token).upload("report.txt", "text/plain", report)
        runBlocking { peer.remote.sendAttachment(chatId, "", url, "text/plain", "report.txt", UUID.randomUUID().toString()) }
        compose.waitForText(peer.username)
        compose.onNodeWithText(peer.username).performClick()
        // The chat list's row shows the file's name too: wait for the chat's composer first.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(compose.text(R.string.ds_composer_attach)).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForText("report.txt")
        compose.onNodeWithText("report.txt", substring = true).performClick()
        var viewer: Intent? = null
        // nextStartedActivity is polled until the viewer's intent has been started.
        compose.waitAsTimePasses(20_000) { viewer = shadowOf(compose.activity).nextStartedActivity; viewer != null }
        assertEquals(Intent.ACTION_VIEW, viewer!!.action)
        // The viewer's file is found under the cache's attachments/open by the intent's last path
        // segment. Its bytes must equal what the peer uploaded.
        val opened = File(compose.activity.cacheDir, "attachments/open").walk().first { it.name == viewer!!.data!!.lastPathSegment }
        assertArrayEquals(report, opened.readBytes())

        // A picked file goes with its caption, encrypted, and reaches the peer: once, though Send is tapped twice
        // before the sheet has hidden.
        pickFile("notes.txt")
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.attachment_caption))).performTextInput("for friday")
        // With the clock paused, the sheet cannot animate away, so both Send taps reach it.
        compose.mainClock.autoAdvance = false
        repeat(2) { compose.onAllNodesWithText(compose.text(R.string.attachment_send)).onLast().performClick() }
        compose.mainClock.autoAdvance = true
        compose.waitAsTimePasses(20_000) { peer.rawMessages(chatId).any { it.optString("mediaName") == "notes.txt" } }
        val sent = peer.rawMessages(chatId).first { it.optString("mediaName") == "notes.txt" }
        // The stored text must differ from the caption as typed, while the UI still shows the
        // caption.
        assertNotEquals("for friday", sent.optString("text"))
        compose.waitForText("for friday")

        // A file over the size limit is refused with the app's message.
        pickFile("huge.bin")
        compose.onAllNodesWithText(compose.text(R.string.attachment_send)).onLast().performClick()
        compose.waitForText(compose.text(R.string.chat_attachment_too_large))
        // There is still one notes.txt message, so the double tap sent once and the refused file
        // added nothing under that name.
        assertEquals(1, peer.rawMessages(chatId).count { it.optString("mediaName") == "notes.txt" })
    }
}
