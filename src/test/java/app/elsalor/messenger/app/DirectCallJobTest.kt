package app.elsalor.messenger.app

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.data.realtime.CallSignalingClient
import app.elsalor.messenger.data.realtime.RealtimeEvent
import app.elsalor.messenger.feature.push.IncomingCallAlert
import app.elsalor.messenger.feature.push.IncomingCallAlerts
import app.elsalor.messenger.feature.push.IncomingCallService
import app.elsalor.messenger.feature.push.PushPreferences
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A second user rings the signed-in app; the ringing notification opens CallActivity, whose
 * Decline reaches the caller; the notification's Answer reaches the caller, and the media step ends in the app's error state.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class, kotlinx.coroutines.DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class DirectCallJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val controller get() = (compose.activity.application as ElsalorNativeApplication).activeCallController!!

    /** Bob rings Alice; returns the call's notification once her app shows the call as incoming. */
    private fun ring(bob: ServerUser, alice: ServerUser): Pair<String, Notification> {
        val callId = UUID.randomUUID().toString()
        val name = bob.username.replaceFirstChar { it.uppercase() }
        runBlocking { CallSignalingClient(bob.socket).initiateAndAwait(callId, alice.id, bob.id, "call-$callId", "audio", name, null, name, null, null) }
        compose.waitUntil(15_000) { (controller.state.value as? CallState.Incoming)?.info?.callId == callId }
        val alert = IncomingCallAlert(callId, bob.id, name, "audio", alice.id, PushPreferences.activeSessionKey(compose.activity).orEmpty(), System.currentTimeMillis() + 30_000)
        // What the push of the call leads to (ElsalorMessagingService): the stored alert and its ringing notification.
        IncomingCallAlerts.present(compose.activity, alert)
        return callId to IncomingCallService.notification(compose.activity, alert)
    }

    private inline fun <reified T : RealtimeEvent> ServerUser.awaitEvent(crossinline action: () -> Unit): T {
        val event = GlobalScope.async(start = CoroutineStart.UNDISPATCHED) { socket.events.filterIsInstance<T>().first() }
        action()
        compose.waitUntil(15_000) { event.isCompleted }
        return event.getCompleted()
    }

    @Test
    fun incomingCallIsDeclinedFromCallActivityAndAnsweredFromTheNotification() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val alice = registerUser()
        val bob = registerUser(uniqueUsername("bob")).connected()
        compose.logIn(alice)

        val (first, ringing) = ring(bob, alice)
        val rejected = bob.awaitEvent<RealtimeEvent.CallRejected> {
            Robolectric.buildActivity(CallActivity::class.java, shadowOf(ringing.fullScreenIntent).savedIntent).setup()
            compose.onNodeWithContentDescription(compose.text(R.string.call_action_reject)).performClick()
        }
        assertEquals(first, rejected.callId)
        // The ended call resets to idle after its 3 s end screen; until then a new call counts as busy.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); controller.state.value is CallState.Idle }

        val (second, again) = ring(bob, alice)
        // Answered on a locked phone (Robolectric's keyguard rejects the null callback an unlocked one gets).
        shadowOf(compose.activity.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val answered = bob.awaitEvent<RealtimeEvent.CallAnswered> {
            val answer = again.actions.single { it.title == compose.text(R.string.push_call_action_answer) }
            Robolectric.buildActivity(CallActivity::class.java, shadowOf(answer.actionIntent).savedIntent).setup()
        }
        assertEquals(second, answered.callId)
        // No WebRTC natives or media server here: the media step fails into the app's own state.
        compose.waitUntil(20_000) { controller.state.value is CallState.Failed }
        bob.socket.release()
    }
}
