/*
 * Adapts a controller into a no-argument callback that calls its toggleMute each time it is
 * invoked.
 */
package app.elsalor.messenger.feature.calls

/** Function reference to [GroupCallController.toggleMute]. */
private class ToggleMuteAction(
    private val controller: GroupCallController,
) : () -> Unit {
    override fun invoke() = controller.toggleMute()
}
