package app.elsalor.messenger.feature.calls

internal class DisconnectEndCall(
    private val controller: GroupCallController,
) {
    /**
     * Ends the call with the fixed reason "disconnected" and no room check.
     */
    fun run() {
        controller.endCall("disconnected")
    }
}
