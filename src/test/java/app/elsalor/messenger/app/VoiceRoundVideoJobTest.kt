package app.elsalor.messenger.app

import android.Manifest
import android.media.MediaRecorder
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** The microphone is a device: while it records, the file the app named holds a short clip. */
@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeBytes(CLIP)
    }

    companion object {
        /** A WAV clip: half a second of 8 kHz mono 16-bit PCM silence. */
        val CLIP: ByteArray = wav()

        private fun wav(): ByteArray {
            val buffer = ByteBuffer.allocate(44 + 8000)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            buffer.put("RIFF".toByteArray())
            buffer.putInt(36 + 8000)
            buffer.put("WAVEfmt ".toByteArray())
            buffer.putInt(16)
            buffer.putShort(1)
            buffer.putShort(1)
            buffer.putInt(8000)
            buffer.putInt(16000)
            buffer.putShort(2)
            buffer.putShort(16)
            buffer.put("data".toByteArray())
            buffer.putInt(8000)
            return buffer.array()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaRecorder::class])
class VoiceRoundVideoJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun recordings() = File(compose.activity.cacheDir, "attachments").listFiles().orEmpty().filter { it.name.startsWith("voice-note-") }

    private fun playButtons() = compose.onAllNodes(hasContentDescription(compose.text(R.string.ds_audio_play)).and(isEnabled()))

    /** Holds the record button past the long press, runs [whileHeld], then drags by [dragX] and lets go. */
    private fun holdRecordButton(description: String, dragX: Float = 0f, whileHeld: () -> Unit = {}) {
        val button = compose.onNodeWithContentDescription(description)
        button.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
        whileHeld()
        button.performTouchInput { moveBy(Offset(dragX, 0f)); up() }
        compose.waitForIdle()
    }

    @Test
    fun recordCancelSendReceiveAndPlayVoiceMessage() {
        val me = registerUser()
        val (peer, chatId) = compose.openChatWithPeer(me)
        val record = compose.text(R.string.ds_composer_record_voice)
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(record).fetchSemanticsNodes().isNotEmpty() }

        // Without the microphone permission a press asks for it and records nothing.
        holdRecordButton(record)
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        assertTrue(recordings().isEmpty())

        // Dragging left before letting go cancels: the recording is dropped.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        holdRecordButton(record, dragX = -400f) { assertEquals(1, recordings().size) }
        assertTrue(recordings().isEmpty())

        // Letting go sends it: the peer gets the recording.
        holdRecordButton(record)
        compose.waitAsTimePasses(20_000) { peer.rawMessages(chatId).any { it.optString("mediaType") == "audio/mp4" } }
        val voice = peer.rawMessages(chatId).first { it.optString("mediaType") == "audio/mp4" }
        assertArrayEquals(RecordingMediaRecorder.CLIP, URL(testServer + voice.getString("mediaUrl")).readBytes())

        // The peer answers with a voice message; its bubble's play control plays the downloaded clip.
        val url = ServerUser(peer.id, peer.username, peer.token).upload("answer.m4a", "audio/mp4", RecordingMediaRecorder.CLIP)
        runBlocking { peer.remote.sendAttachment(chatId, "", url, "audio/mp4", "answer.m4a", UUID.randomUUID().toString()) }
        compose.waitAsTimePasses(40_000) { playButtons().fetchSemanticsNodes().size > 1 }
        // Half a second of sound can start and end within one step of the clock: the control shows pause, or the
        // slider stands at the end, which only the end of playback sets.
        playButtons().onLast().performClick()
        val played = hasContentDescription(compose.text(R.string.ds_audio_pause)) or
            SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(1f, 0f..1f))
        compose.waitAsTimePasses(20_000) { compose.onAllNodes(played).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun roundVideoAsksPermissionsAndClosesWithoutCamera() {
        val me = registerUser()
        val (peer, chatId) = compose.openChatWithPeer(me)
        val voice = compose.text(R.string.ds_composer_record_voice)
        val round = compose.text(R.string.ds_composer_record_round_video)
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(voice).fetchSemanticsNodes().isNotEmpty() }
        // An upward drag on the idle button switches it to round video.
        compose.onNodeWithContentDescription(voice).performTouchInput { down(center); moveBy(Offset(0f, -300f)); up() }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(round).fetchSemanticsNodes().isNotEmpty() }

        // Without camera and microphone a press asks for both.
        holdRecordButton(round)
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.CAMERA in asked && Manifest.permission.RECORD_AUDIO in asked)

        // With them the round overlay opens; Robolectric gives CameraX no camera, so nothing records. Sliding left
        // cancels and closes it; letting go closes it too, and nothing is sent.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val overlayHint = "Slide left to cancel"
        for (dragX in listOf(-400f, 0f)) {
            holdRecordButton(round, dragX) { compose.waitForText(overlayHint) }
            compose.waitAsTimePasses(10_000) { compose.onAllNodesWithText(overlayHint, substring = true).fetchSemanticsNodes().isEmpty() }
        }
        assertTrue(peer.rawMessages(chatId).none { it.optBoolean("isRoundVideo") })
    }
}
