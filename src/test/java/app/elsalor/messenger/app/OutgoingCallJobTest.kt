package app.elsalor.messenger.app

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.data.realtime.RealtimeClient
import app.elsalor.messenger.data.realtime.RealtimeEvent
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Outgoing calls: a 1:1 call started from a chat and from the call history rings the other
 * user; the media step fails into the app's "Call failed" state, and the other side is told the call ended.
 */
@RunWith(RobolectricTestRunner::class)
class OutgoingCallJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val controller get() = (compose.activity.application as ElsalorNativeApplication).activeCallController!!

    /** Runs [start] and checks Bob is rung by this user, the call fails at the media step, and Bob is told it ended. */
    private fun ringsAndFails(socket: RealtimeClient, myId: String, start: () -> Unit) {
        val incoming = socket.next<RealtimeEvent.CallIncoming>()
        val ended = socket.next<RealtimeEvent.CallEnded>()
        start()
        compose.waitUntil(15_000) { incoming.isCompleted }
        assertEquals(myId, incoming.getCompleted().from)
        // No WebRTC natives or media server here: the media step fails into the app's own state.
        compose.waitUntil(20_000) { controller.state.value is CallState.Failed }
        compose.waitForText(compose.text(R.string.call_failed_title))
        compose.waitUntil(15_000) { ended.isCompleted }
        assertEquals(incoming.getCompleted().callId, ended.getCompleted().callId)
        // The failed call resets to idle after its end screen.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); controller.state.value is CallState.Idle }
    }

    @Test
    fun callFromChatAndFromHistoryRingsTheOtherSideAndFailsAtMedia() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val me = registerUser()
        val bob = registerUser(uniqueUsername("bob"))
        bob.call("POST", "/chats/direct", org.json.JSONObject().put("userId", me.id))
        val socket = bob.connected().socket
        compose.logIn(me)
        compose.waitForText(bob.displayName)
        compose.onNodeWithText(bob.displayName).performClick()
        ringsAndFails(socket, me.id) {
            compose.onNodeWithContentDescription(compose.text(R.string.chat_action_audio_call)).performClick()
            // The call screen opens (and shows the failure).
            Robolectric.buildActivity(CallActivity::class.java, shadowOf(compose.activity).nextStartedActivity).setup()
        }

        // The failed call is in the history; calling back from there rings Bob again.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.openTab(R.string.nav_calls)
        compose.waitForText(bob.displayName)
        ringsAndFails(socket, me.id) {
            compose.onNodeWithText(bob.displayName).performClick()
            Robolectric.buildActivity(CallActivity::class.java, shadowOf(compose.activity).nextStartedActivity).setup()
        }
        socket.release()
    }
}
