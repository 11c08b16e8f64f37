package app.elsalor.messenger.app

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.elsalor.messenger.core.common.model.CallParticipantRole
import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.data.realtime.CallSignalingClient
import app.elsalor.messenger.data.realtime.RealtimeEvent
import app.elsalor.messenger.feature.calls.PersistedCallPhase
import app.elsalor.messenger.feature.calls.PersistedCallSnapshot
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The process dies during a call; the next start restores the call from its persisted
 * snapshot, and the ongoing call's End action, taken from the notification meanwhile, is applied to it.
 */
@RunWith(RobolectricTestRunner::class)
class CallRestoreJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as ElsalorNativeApplication

    @Test
    fun restoredCallAppliesTheEndActionTakenWhileTheProcessWasGone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val alice = registerUser()
        val bob = registerUser(uniqueUsername("bob"))
        compose.logIn(alice)
        compose.waitUntil(15_000) { app.activeCallController != null }
        val bobSocket = bob.connected().socket
        val aliceSocket = alice.connected().socket
        // Bob rings Alice and the call is answered: it is in progress on the server.
        val callId = UUID.randomUUID().toString()
        runBlocking {
            CallSignalingClient(bobSocket).initiateAndAwait(callId, alice.id, bob.id, "call-$callId", "audio", alice.displayName, null, bob.displayName, null, null)
            CallSignalingClient(aliceSocket).answerAndAwait(callId, bob.id, alice.id)
        }
        compose.waitUntil(15_000) { app.activeCallController?.state?.value !is CallState.Incoming }

        // The process goes away with the call's snapshot stored (no media here ever makes a call Active, so the
        // snapshot the app writes for one is stored as it would be).
        compose.runOnUiThread { app.callSessionManager.clearController() }
        app.callSessionManager.persistedCallStore.writeSnapshot(
            PersistedCallSnapshot(callId, bob.id, bob.displayName, null, CallType.Audio, CallParticipantRole.Callee,
                PersistedCallPhase.Active, System.currentTimeMillis() - 5_000, isMuted = false, wantsLocalVideo = false, roomName = "call-$callId"),
        )
        // Meanwhile the ongoing call's notification action "End" is taken.
        CallNotificationActionReceiver().onReceive(app, Intent("app.elsalor.messenger.calls.action.END").putExtra("call_id", callId))

        val ended = bobSocket.next<RealtimeEvent.CallEnded> { it.callId == callId }
        compose.activityRule.scenario.recreate()
        compose.waitUntil(15_000) { app.activeCallController != null }
        // Restored (not dropped as stale, not failed at the media step): the End action hung the call up.
        assertEquals(CallState.Ended(CallState.EndReason.LocalHangup), app.activeCallController!!.state.value)
        compose.waitUntil(20_000) { ended.isCompleted }
        assertEquals(alice.id, ended.getCompleted().from)
        listOf(bobSocket, aliceSocket).forEach { it.release() }
    }
}
