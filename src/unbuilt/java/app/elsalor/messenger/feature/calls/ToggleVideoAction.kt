/*
 * Adapts a controller into a no-argument callback that calls its toggleVideo each time it is
 * invoked.
 */
package app.elsalor.messenger.feature.calls

/** Function reference to [GroupCallController.toggleVideo]. */
private class ToggleVideoAction(
    private val controller: GroupCallController,
) : () -> Unit {
    override fun invoke() = controller.toggleVideo()
}
