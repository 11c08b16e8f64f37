package app.elsalor.messenger.feature.calls

/**
 * Ends the call with the reason "disconnected".
 */
private fun GroupCallController.endCallOnDisconnect() {
    endCall("disconnected")
}
