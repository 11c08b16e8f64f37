/*
 * No-argument function value that passes each invocation to the controller's
 * toggleNoiseSuppression.
 */
package app.elsalor.messenger.feature.calls

internal class GroupCallScreenToggleNoiseSuppressionAction(
    private val receiver: GroupCallController
) : () -> Unit {
    override fun invoke() {
        receiver.toggleNoiseSuppression()
    }
}
