package app.elsalor.messenger.feature.calls

import android.util.Log

import app.elsalor.messenger.core.common.model.CallType

import kotlinx.coroutines.launch

internal class GroupCallControllerJoinCall(
    private val callInstanceId: String?,
    private val controller: GroupCallController,
    private val roomId: String,
    private val callType: CallType,
    private val chatId: String,
) {
    /**
     * Each await below can overlap with the call being ended, so isEnding is checked again after
     * it and the method returns without touching state.
     */
    suspend operator fun invoke() {
        try {
            // With an instance id the room is joined before the token fetch. Without one, the room
            // must already be active, and joining waits until media is up.
            if (callInstanceId != null) {
                controller.signalingClient.joinRoom(roomId, callInstanceId)
            } else {
                check(controller.signalingClient.isRoomActive(roomId)) { "Group call ended" }
            }
            if (controller.isEnding.get()) return
            // For example, roomId "abc" gives callId "group-call-abc".
            val callId = "group-call-$roomId"
            val credentials = fetchLiveKitToken(
                controller.apiBaseUrl,
                controller.authToken,
                callId,
                callInstanceId,
            )
            if (controller.isEnding.get()) return

            val room = createCallRoom(controller.appContext)
            val session = LiveKitSession(
                room = room,
                scope = controller.scope,
                onParticipantConnected = { participant ->
                    participant.identity?.let { identity ->
                        val name = participant.name ?: identity.value
                        controller.addParticipantToState(identity.value, name, name, null)
                    }
                },
                onParticipantDisconnected = { identity ->
                    controller.removeParticipantFromState(identity)
                },
                onDisconnected = {
                    controller.scope.launch {
                        // Skips a second endCall when the disconnect comes from a call that is
                        // already ending.
                        if (!controller.isEnding.get()) {
                            controller.endCall("disconnected")
                        }
                    }
                },
                onVideoQualityChanged = controller.soundEvents::onVideoQualityChanged,
                onAudioLevelSamplesChanged = controller.soundEvents::onAudioLevelSamplesChanged,
            )
            // Stored before connecting so the collectors' identity checks match this session.
            controller.liveKitSession = session
            controller.syncAudioState()
            controller.observeMediaState(session)
            controller.audioManager.startCall(callType)
            session.connect(credentials.url, credentials.token)
            if (controller.isEnding.get()) return

            session.publishMicrophone(controller._isNoiseSuppressed.value)
            if (callType == CallType.Video) {
                session.publishCamera(true)
            }
            if (controller.isEnding.get()) return
            controller.audioManager.startCall(callType)
            controller.syncAudioState()

            controller.transitionToActive(
                roomId,
                chatId,
                callType,
            )
            if (callInstanceId == null) {
                controller.signalingClient.joinRoom(roomId)
            }
            GroupCallForegroundService.start(
                controller.appContext,
                callType == CallType.Video,
            )
            session.notifyExistingParticipants()
        } catch (error: Throwable) {
            Log.e("GroupCallController", "joinCall failed", error)
            // A failure while ending is expected and needs no cleanup.
            if (controller.isEnding.get()) return
            if (callInstanceId != null) {
                // Launched and not awaited, so endCall below runs at once. Its failure is only
                // logged.
                controller.cleanupScope.launch {
                    runCatching { controller.signalingClient.cleanupStartFailed(roomId) }
                        .onFailure { Log.w("GroupCallController", "cleanupStartFailed failed", it) }
                }
            }
            controller.endCall("error")
        }
    }
}
