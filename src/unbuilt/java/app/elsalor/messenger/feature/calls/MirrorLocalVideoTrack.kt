/*
 * Copies each local video track the session emits into _localVideoTrack.
 */
package app.elsalor.messenger.feature.calls

private suspend fun CallController.mirrorLocalVideoTrack(session: LiveKitSession) {
  session.localVideoTrack.collect { _localVideoTrack.value = it }
}
