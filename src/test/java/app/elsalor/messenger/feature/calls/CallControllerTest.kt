/*
 * Drives CallController through a shared flow of realtime events and a recording signaling client,
 * then reads its state flow after each event. The Unconfined dispatcher makes each tryEmit run the
 * controller's handling before it returns, so state can be asserted on the next line. A call
 * snapshot written to the persisted store before the controller is built decides whether it starts
 * by restoring a call or in Idle.
 */
package app.elsalor.messenger.feature.calls

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.elsalor.messenger.core.common.model.CallParticipantRole
import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.data.realtime.CallSignalingClient
import app.elsalor.messenger.data.realtime.RealtimeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallControllerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The extra buffer lets tryEmit succeed without suspending even when handling is slow.
     */
    private val events = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 16)
    /**
     * The store is bound to the current user's session before any controller reads it.
     */
    private val store = PersistedCallStore(context).apply { bindSession("alice", "token") }

    /** Records what the controller sends; the awaited initiate stays pending like an unanswered ack. */
    private class RecordingSignaling : CallSignalingClient(null) {
        /**
         * Signals in emission order, as "kind:callId:user" strings.
         */
        val sent = mutableListOf<String>()
        override fun emitReject(callId: String, toUserId: String, fromUserId: String) { sent += "reject:$callId:$toUserId" }
        override fun emitEnd(callId: String, toUserId: String, fromUserId: String) { sent += "end:$callId:$toUserId" }
        override fun emitGetCallSession() { sent += "session" }
        override suspend fun initiateAndAwait(
            callId: String, toUserId: String, fromUserId: String, roomName: String, callType: String,
            fromName: String, fromAvatar: String?, callerName: String, callerAvatar: String?, linkToken: String?,
        ) {
            sent += "initiate:$toUserId:$callType"
            // Never returning keeps an outgoing call dialing until an event ends it.
            awaitCancellation()
        }
    }

    /**
     * Call sounds are off, and `allowed` feeds the policy that decides whether an incoming call
     * may ring.
     */
    private fun controller(signaling: CallSignalingClient, allowed: Boolean = true) = CallController(
        signalingClient = signaling,
        currentUserId = "alice",
        currentUserName = "Alice",
        currentUserAvatar = null,
        appContext = context,
        apiBaseUrl = "http://127.0.0.1:9/api",
        authToken = "token",
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined),
        realtimeEvents = events,
        persistedCallStore = store,
        callSoundsEnabled = { false },
        incomingCallAllowed = { allowed },
    )

    /**
     * The room name follows the "call-<id>" form.
     */
    private fun incoming(callId: String, from: String) =
        RealtimeEvent.CallIncoming(callId = callId, from = from, fromName = "Bob", fromAvatar = null, callType = "video", roomName = "call-$callId")

    @Test
    fun incomingCallRingsRejectsABusySecondCallAndEndsWhenAnsweredElsewhere() {
        val signaling = RecordingSignaling()
        val calls = controller(signaling)
        events.tryEmit(incoming("c1", "bob"))
        val ringing = calls.state.value as CallState.Incoming
        assertEquals("bob", ringing.info.remoteUserId)
        assertEquals(CallType.Video, ringing.info.callType)
        assertEquals(CallParticipantRole.Callee, ringing.info.participantRole)

        // a second caller while ringing gets an automatic reject; the first call keeps ringing
        events.tryEmit(incoming("c2", "carol"))
        assertTrue("reject:c2:carol" in signaling.sent)
        assertEquals("c1", (calls.state.value as CallState.Incoming).info.callId)

        // The "answered-elsewhere" reason maps to HandledElsewhere.
        events.tryEmit(RealtimeEvent.CallEnded(callId = "c1", from = "bob", reason = "answered-elsewhere"))
        assertEquals(CallState.Ended(CallState.EndReason.HandledElsewhere), calls.state.value)
        calls.cancel()
    }

    @Test
    fun callerBlockedByPolicyNeverRings() {
        val signaling = RecordingSignaling()
        val calls = controller(signaling, allowed = false)
        // A blocked call is dropped silently: the state stays Idle, and no reject is sent back.
        events.tryEmit(incoming("c3", "mallory"))
        assertEquals(CallState.Idle, calls.state.value)
        assertFalse(signaling.sent.any { it.startsWith("reject") })
        calls.cancel()
    }

    @Test
    fun outgoingCallIgnoresStrangersAnswerAndEndsWhenRejected() {
        val signaling = RecordingSignaling()
        val calls = controller(signaling)
        calls.initiateCall(toUserId = "bob", toName = "Bob", callType = CallType.Audio)
        val dialing = calls.state.value as CallState.Outgoing
        // The call type goes to the server as a lower-case name.
        assertEquals("initiate:bob:audio", signaling.sent.single { it.startsWith("initiate") })
        // The outgoing room name is built from the generated call id.
        assertEquals("call-${dialing.info.callId}", dialing.info.roomName)

        // An answer from a user other than the callee is ignored, so the call keeps dialing.
        events.tryEmit(RealtimeEvent.CallAnswered(callId = dialing.info.callId, from = "mallory"))
        assertTrue(calls.state.value is CallState.Outgoing)

        // A reject from the callee ends the call and logs it.
        events.tryEmit(RealtimeEvent.CallRejected(callId = dialing.info.callId, from = "bob"))
        assertEquals(CallState.Ended(CallState.EndReason.Rejected), calls.state.value)
        // The newest log entry is an outgoing call that is not marked missed, because the callee
        // rejected it.
        val logged = CallHistoryStore.get(context, "alice").entries.value.first()
        assertEquals(CallLogDirection.Outgoing, logged.direction)
        assertFalse(logged.missed)
        calls.cancel()
    }

    @Test
    fun recentActiveSnapshotRestoresAndAStaleOneIsDropped() {
        val now = System.currentTimeMillis()
        // The snapshot is fresh and active, deafened but not muted.
        val snapshot = PersistedCallSnapshot(
            callId = "c9", remoteUserId = "bob", remoteName = "Bob", remoteAvatarUrl = null,
            callType = CallType.Audio, participantRole = CallParticipantRole.Caller,
            phase = PersistedCallPhase.Active, startedAtMs = now - 60_000, isMuted = false,
            wantsLocalVideo = false, roomName = "call-c9", isSelfDeafened = true, savedAtMs = now,
        )
        // Written before the controller exists, so construction picks it up.
        store.writeSnapshot(snapshot)
        val signaling = RecordingSignaling()
        val calls = controller(signaling)
        assertEquals("c9", (calls.state.value as CallState.Restoring).info.callId)
        // a deafened call restores muted too, and asks the server for its session
        assertTrue(calls.isMuted.value)
        assertTrue(calls.isSelfDeafened.value)
        assertTrue("session" in signaling.sent)
        // the server no longer knows the call
        events.tryEmit(RealtimeEvent.CallSession(callId = null, remoteUserId = null, remoteUserName = null, remoteUserAvatar = null, callType = null, participantRole = null, phase = null, roomName = null, startedAtMs = null))
        assertEquals(CallState.Ended(CallState.EndReason.ConnectionLost), calls.state.value)
        calls.cancel()

        // A snapshot one second past CALL_SNAPSHOT_MAX_AGE_MS is discarded: the controller stays
        // Idle and the store is cleared.
        store.writeSnapshot(snapshot.copy(savedAtMs = now - CALL_SNAPSHOT_MAX_AGE_MS - 1_000))
        val later = controller(RecordingSignaling())
        assertEquals(CallState.Idle, later.state.value)
        assertNull(store.readSnapshot())
        later.cancel()
    }
}
