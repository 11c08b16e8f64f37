package app.elsalor.messenger.feature.calls

import android.util.Log
import app.elsalor.messenger.core.common.model.CallInfo
import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.data.realtime.CallAnswerUnavailableException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Runs the call setup pipeline for [info]. A failure ends or fails the call only while this
 * setup (identified by [generation]) is still the current one.
 */
internal suspend fun CoroutineScope.launchCallSetupJob(
    initiate: suspend () -> Unit,
    enableLocalVideo: Boolean,
    controller: CallController,
    info: CallInfo,
    generation: Long,
    ready: (LiveKitSession) -> Unit,
    errorMessage: Int,
) {
    try {
        runCallSetup(
            isSetupCurrent = { controller.isCurrentSetup(info, generation) },
            initiate = initiate,
            getTurn = controller.createSetupHandler(info),
            createSession = { controller.createLiveKitSession(info, generation) },
            publishSession = { session ->
                synchronized(controller.stateLock) {
                    // Checked under stateLock so a superseded setup can never install its session.
                    // The thrown error is caught below and ignored as stale.
                    if (!controller.isCurrentSetup(info, generation)) error("Call setup superseded")
                    controller.liveKitSession = session
                    controller.startForegroundService()
                    controller.startAudio(info.callType)
                    controller.syncMuteState()
                    controller.startMirroringMediaState(session)
                }
            },
            connect = { session, turn -> session.connect(turn) },
            microphoneSetup = controller.createVideoSetup(),
            cameraSetup = if (enableLocalVideo) ({ session -> session.setVideoEnabled(true) }) else null,
            completeSetup = { session ->
                synchronized(controller.stateLock) {
                    if (!controller.isCurrentSetup(info, generation)) error("Call setup superseded")
                    controller.mediaReadyGeneration = generation
                    controller.syncMuteState()
                    ready(session)
                }
            },
            disconnect = { it.disconnect() },
        )
    } catch (e: Exception) {
        // Catching Exception also catches cancellation; this rethrows it if the job was cancelled,
        // so cancellation never ends or fails the call.
        coroutineContext.ensureActive()
        synchronized(controller.stateLock) {
            // A stale setup's failure is dropped; the newer setup owns the call state.
            if (!controller.isCurrentSetup(info, generation)) return
            if (e is CallAnswerUnavailableException) {
                controller.transitionToEnded(
                    reason =
                        if (e.reason == "answered-elsewhere") {
                            CallState.EndReason.HandledElsewhere
                        } else {
                            CallState.EndReason.Unavailable
                        },
                )
            } else {
                Log.e("CallController", "Call setup failed", e)
                // The remote side is told the call ended before local state moves to failed.
                controller.signalingClient.emitEnd(info.callId, info.remoteUserId, controller.currentUserId)
                // A null exception message is passed to the format string as an empty string.
                controller.transitionToFailed(controller.appContext.getString(errorMessage, e.message ?: ""))
            }
        }
    }
}
