/*
 * Opens a chat and its attachment menu, then checks that choosing the camera item starts
 * AttachmentCameraActivity. It then runs that activity twice from the same intent: once with the
 * camera permission refused and once with the permissions granted. In both runs the activity must
 * show a toast and finish. Robolectric has no camera hardware, so the granted case ends in the
 * activity's start-failure message rather than a capture.
 */
package app.elsalor.messenger.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AttachmentCameraJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun cameraButtonOpensCameraWhichAsksPermissionAndReportsNoCamera() {
        val me = compose.signUp()
        // A second account sends the first message, so the chat appears in the list and can be
        // opened by the peer's name.
        val peer = ThreadPeer.register()
        // The chat is created from the peer's side with the id the peer looks up for the new user.
        val chatId = runBlocking { peer.remote.createDirectChatWithUser(peer.findUserId(me)) }
        runBlocking { peer.repository(peer.findUserId(me)).sendMessage(chatId, "say cheese", UUID.randomUUID().toString()) }
        compose.waitForText(peer.username)
        compose.onNodeWithText(peer.username).performClick()
        compose.waitForText("say cheese")
        compose.onNodeWithContentDescription(compose.text(R.string.ds_composer_attach)).performClick()
        compose.waitForText("Камера")
        compose.onNodeWithText("Камера").performClick()
        // Lets the click's launch run before the started intent is read.
        compose.waitForIdle()
        val cameraIntent = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals("app.elsalor.messenger.app.AttachmentCameraActivity", cameraIntent.component?.className)

        // Without the camera permission the activity asks for it; a refusal closes it with its message.
        val refused = Robolectric.buildActivity(AttachmentCameraActivity::class.java, cameraIntent).setup().get()
        val request = shadowOf(refused).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
        // Answers the recorded request with PERMISSION_DENIED for every permission it asked for.
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Runs the queued main-thread work so the toast is posted before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals(refused.getString(R.string.camera_permission_required), ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)

        // With the permissions held it starts CameraX at once; Robolectric has no camera, so it shows its own message.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val started = Robolectric.buildActivity(AttachmentCameraActivity::class.java, cameraIntent).setup().get()
        // With both permissions already held, no permission request may be recorded.
        assertEquals(null, shadowOf(started).lastRequestedPermission)
        val failed = started.getString(R.string.camera_start_failed)
        // The CameraX failure arrives asynchronously. Each check first advances the main looper by
        // 200 ms, giving up after 30 s.
        compose.waitUntil(30_000) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            ShadowToast.getTextOfLatestToast() == failed
        }
        assertTrue(started.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(started).resultCode)
    }
}
