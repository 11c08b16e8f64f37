/*
 * Wraps setOutgoingScreenAudio as a function value, passing each CallAudioLevel to the controller
 * unchanged.
 */
package app.elsalor.messenger.feature.calls

internal class GroupCallScreenOutgoingScreenAudioAction(
    private val receiver: GroupCallController
) : (CallAudioLevel) -> Unit {
    override fun invoke(p1: CallAudioLevel) {
        receiver.setOutgoingScreenAudio(p1)
    }
}
