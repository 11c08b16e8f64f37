/*
 * Wraps setScreenShareViewing as a function value of two strings and a flag, passing them on in
 * order.
 */
package app.elsalor.messenger.feature.calls

internal class GroupCallScreenScreenShareViewingAction(
    private val receiver: GroupCallController
) : (String, String, Boolean) -> Unit {
    override fun invoke(p1: String, p2: String, p3: Boolean) {
        receiver.setScreenShareViewing(p1, p2, p3)
    }
}
