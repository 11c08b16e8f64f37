package app.elsalor.messenger.app

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Received media's actions, and a picked image cropped and sent through uploads that fail, stall and are cancelled.
 * The app talks to the replacement server through a relay whose answer to uploads the test chooses.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatMediaUploadJobTest {
    private enum class Uploads { Pass, Refuse, Stall }

    @Volatile private var uploads = Uploads.Pass
    private val released = CountDownLatch(1)
    private val relay = ServerRelay { exchange ->
        // A stalled upload reads nothing, so the app's writes stop part-way until the test ends.
        if (exchange.requestURI.path == "/api/upload" && uploads == Uploads.Stall) released.await(60, TimeUnit.SECONDS)
        exchange.requestURI.path != "/api/upload" || uploads == Uploads.Pass
    }

    init {
        SoftwareAndroidKeyStore.install()
    }

    // Effects resume on the main thread, as on a device (toasts need its looper), not on the IO threads of their requests.
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @After
    fun restoreServer() {
        released.countDown()
        relay.stop()
    }

    private fun png(width: Int, height: Int): ByteArray =
        ByteArrayOutputStream().also { out ->
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().run { color = java.awt.Color(230, 120, 40); fillRect(0, 0, width, height) }
            ImageIO.write(image, "png", out)
        }.toByteArray()

    private fun attach(option: String, name: String, bytes: ByteArray) {
        compose.onNodeWithContentDescription(compose.text(R.string.ds_composer_attach)).performClick()
        compose.waitForText(option)
        compose.onNodeWithText(option).performClick()
        compose.pickFile(name, bytes)
        compose.waitForText(compose.text(R.string.attachment_send))
    }

    private fun sendPicked() = compose.onAllNodesWithText(compose.text(R.string.attachment_send)).onLast().performClick()

    /** Long-presses the received image (again while the list is still settling) and picks [action] from its menu. */
    private fun imageMenu(action: Int) {
        val images = compose.onAllNodesWithContentDescription(compose.text(R.string.ds_attachment_image_description))
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText(compose.text(action)).fetchSemanticsNodes().isNotEmpty().also { open ->
                if (!open && images.fetchSemanticsNodes().isNotEmpty()) runCatching { images.onLast().performTouchInput { longClick() } }
            }
        }
        compose.onNodeWithText(compose.text(action)).performClick()
    }

    private fun waitForToast(text: Int) = compose.waitAsTimePasses(15_000) { ShadowToast.getTextOfLatestToast() == compose.text(text) }

    @Test
    fun receivedMediaActionsAndCropProgressRetryAndCancelOfUploads() {
        // The peer's chat and photo are there before signing in: the relay carries no realtime events.
        val me = registerUser()
        val peer = ThreadPeer.register()
        val chatId = runBlocking { peer.remote.createDirectChatWithUser(me.id) }
        val photo = png(64, 48)
        val url = ServerUser(peer.id, peer.username, peer.token).upload("photo.png", "image/png", photo)
        runBlocking { peer.remote.sendAttachment(chatId, "", url, "image/png", "photo.png", UUID.randomUUID().toString()) }
        compose.logIn(me)
        compose.waitForText(peer.username)
        compose.onNodeWithText(peer.username).performClick()

        // Received media: download (to the device's media store), copy (to the clipboard) and share.
        imageMenu(R.string.chat_action_download)
        waitForToast(R.string.chat_download_complete)
        imageMenu(R.string.chat_action_copy_media)
        waitForToast(R.string.chat_image_copied)
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        val copied = File(compose.activity.cacheDir, "attachments/clipboard/" + clipboard.primaryClip!!.getItemAt(0).uri.lastPathSegment)
        assertArrayEquals(photo, copied.readBytes())
        imageMenu(R.string.group_manage_share)
        var chooser: Intent? = null
        compose.waitAsTimePasses(15_000) { chooser = shadowOf(compose.activity).nextStartedActivity; chooser != null }
        val shared = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val sharedUri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertArrayEquals(photo, File(compose.activity.cacheDir, "attachments/share/" + sharedUri.lastPathSegment).readBytes())

        // A panorama thinner than the crop's minimum size: its right corner is dragged in, and DONE gives the narrower crop.
        attach("Фото", "panorama.png", png(2000, 40))
        compose.onNodeWithContentDescription(compose.text(R.string.attachment_crop)).performClick()
        compose.waitAsTimePasses(15_000) { compose.onAllNodesWithText("0,0°").fetchSemanticsNodes().isNotEmpty() }
        val rightEnd = with(compose.density) {
            Offset(compose.onRoot().fetchSemanticsNode().size.width - 12.dp.toPx(), (compose.onNodeWithText("0,0°").fetchSemanticsNode().boundsInRoot.top - 12.dp.toPx()) / 2)
        }
        compose.onRoot().performTouchInput { down(rightEnd) }
        repeat(30) { compose.onRoot().performTouchInput { moveBy(Offset(-4.dp.toPx(), 0f)) } }
        compose.onRoot().performTouchInput { up() }
        compose.onNodeWithText("DONE").performClick()
        compose.waitForText(compose.text(R.string.attachment_send))
        sendPicked()
        compose.waitAsTimePasses(20_000) { peer.rawMessages(chatId).any { it.optString("mediaName").startsWith("panorama") } }
        val panoramaUrl = peer.rawMessages(chatId).first { it.optString("mediaName").startsWith("panorama") }.getString("mediaUrl")
        val panorama = ImageIO.read(URL(if (panoramaUrl.startsWith("/")) testServer + panoramaUrl else panoramaUrl))
        assertTrue("${panorama.width}x${panorama.height}", panorama.width in 800..1800 && panorama.height in 38..42)

        // A picked image is cropped (its lower right corner dragged in) and sent while uploads fail; retry sends it.
        uploads = Uploads.Refuse
        attach("Фото", "sunset.png", png(400, 300))
        compose.onNodeWithContentDescription(compose.text(R.string.attachment_crop)).performClick()
        compose.waitAsTimePasses(15_000) { compose.onAllNodesWithText("0,0°").fetchSemanticsNodes().isNotEmpty() }
        // The image is fitted into the stage above the tilt controls (16dp in from its sides), centred.
        val controlsTop = compose.onNodeWithText("0,0°").fetchSemanticsNode().boundsInRoot.top
        val corner = with(compose.density) {
            val width = compose.onRoot().fetchSemanticsNode().size.width
            Offset(width - 16.dp.toPx(), (controlsTop - 12.dp.toPx()) / 2 + (width - 32.dp.toPx()) * 300 / 400 / 2)
        }
        // Moved in small steps, each drawn before the next, as a finger's drag arrives frame by frame; the drag
        // takes the corner where it passes the touch slop, so it starts a little outside.
        compose.onRoot().performTouchInput { down(corner + Offset(4.dp.toPx(), 3.dp.toPx())) }
        repeat(30) { compose.onRoot().performTouchInput { moveBy(Offset(-4.dp.toPx(), -3.dp.toPx())) } }
        compose.onRoot().performTouchInput { up() }
        compose.onNodeWithText("DONE").performClick()
        compose.waitForText(compose.text(R.string.attachment_send))
        sendPicked()
        compose.waitAsTimePasses(20_000) { compose.onAllNodesWithText(compose.text(R.string.ds_attachment_retry)).fetchSemanticsNodes().isNotEmpty() }
        uploads = Uploads.Pass
        compose.onNodeWithText(compose.text(R.string.ds_attachment_retry)).performClick()
        compose.waitAsTimePasses(20_000) { peer.rawMessages(chatId).any { it.optString("mediaName").startsWith("sunset") } }
        val sent = peer.rawMessages(chatId).first { it.optString("mediaName").startsWith("sunset") }
        assertEquals("image/jpeg", sent.getString("mediaType"))
        val mediaUrl = sent.getString("mediaUrl").let { if (it.startsWith("/")) testServer + it else it }
        val cropped = ImageIO.read(URL(mediaUrl))
        assertTrue("${cropped.width}x${cropped.height}", cropped.width in 200..350 && cropped.height in 150..260)

        // A large upload that stalls shows its progress part-way; cancelling it sends nothing.
        uploads = Uploads.Stall
        attach("Файл", "archive.bin", ByteArray(24 shl 20))
        sendPicked()
        val partway = SemanticsMatcher("progress part-way") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("[1-9][0-9]?%").matches(it.text) }
        }
        compose.waitAsTimePasses(30_000) { compose.onAllNodes(partway).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(compose.text(R.string.ds_attachment_cancel_upload)).performClick()
        compose.waitAsTimePasses(15_000) { compose.onAllNodesWithText("archive.bin").fetchSemanticsNodes().isEmpty() }
        assertTrue(peer.rawMessages(chatId).none { it.optString("mediaName") == "archive.bin" })
    }
}
