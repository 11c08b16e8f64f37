/*
 * No-argument function value that calls switchCamera on the held controller each time.
 */
package app.elsalor.messenger.feature.calls

internal class GroupCallScreenSwitchCameraAction(
    private val receiver: GroupCallController
) : () -> Unit {
    override fun invoke() {
        receiver.switchCamera()
    }
}
