/*
 * No-argument function value that calls toggleMute on the held controller each time.
 */
package app.elsalor.messenger.feature.calls

internal class GroupCallScreenToggleMuteAction(
    private val receiver: GroupCallController
) : () -> Unit {
    override fun invoke() {
        receiver.toggleMute()
    }
}
