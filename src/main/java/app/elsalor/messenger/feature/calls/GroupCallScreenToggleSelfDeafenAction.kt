/*
 * No-argument function value that passes each invocation to the controller's toggleSelfDeafen.
 */
package app.elsalor.messenger.feature.calls

internal class GroupCallScreenToggleSelfDeafenAction(
    private val receiver: GroupCallController
) : () -> Unit {
    override fun invoke() {
        receiver.toggleSelfDeafen()
    }
}
