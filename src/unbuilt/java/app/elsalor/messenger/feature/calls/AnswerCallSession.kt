/*
 * Answers an incoming call: fetches room credentials, creates and connects a LiveKit session,
 * publishes the microphone and, when allowed, the camera, then sends the answer signal and starts
 * notification, persistence, service and timeout handling. Any failure other than cancellation
 * emits a reject and moves the call to a failed state.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.core.common.model.CallType
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

private suspend fun CallController.answerCallSession(cur: Ref.ObjectRef<CallState.Incoming>) {
  try {
    // Local video starts enabled only for video calls with camera permission; audio calls always
    // start with it off.
    val hasPermission = if (cur.element.info.callType == CallType.Video) {
      hasCameraPermission()
    } else {
      false
    }
    _isLocalVideoEnabled.value = hasPermission

    val effectiveRoomName = cur.element.info.roomName
      ?: "call-${cur.element.info.callId}"
    val credentials = fetchLiveKitToken(apiBaseUrl, authToken, effectiveRoomName)
    val session = createLiveKitSession(cur.element.info)
    liveKitSession = session
    startMirroringLocalVideoTrack(session)
    session.connect(credentials.url, credentials.token)
    session.publishMicrophone(_isNoiseSuppressed.value)
    if (hasPermission) {
      session.publishCamera(true)
    }
    syncMuteState()

    // call:answer only after connect + publishMicrophone and publishCamera.
    signalingClient.emitAnswer(cur.element.info.callId, cur.element.info.remoteUserId, currentUserId)
    android.util.Log.d("CallController", "call:answer sent")
    clearIncomingNotification(cur.element.info.callId)
    persistCurrentState()
    startForegroundService()
    scheduleConnectionTimeout(cur.element.info)
    // Notify about participants already in the room.
    session.notifyExistingParticipants()
  } catch (e: CancellationException) {
    // Cancellation is rethrown so the coroutine cancels instead of rejecting the call.
    throw e
  } catch (e: Exception) {
    android.util.Log.e("CallController", "answerCall failed", e)
    signalingClient.emitReject(cur.element.info.callId, cur.element.info.remoteUserId, currentUserId)
    transitionToFailed(appContext.getString(R.string.call_error_answer))
  }
}
