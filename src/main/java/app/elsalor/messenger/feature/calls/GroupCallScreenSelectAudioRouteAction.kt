/*
 * Function value that passes a chosen audio route string to the controller's selectAudioRoute.
 */
package app.elsalor.messenger.feature.calls

internal class GroupCallScreenSelectAudioRouteAction(
    private val receiver: GroupCallController
) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.selectAudioRoute(p1)
    }
}
