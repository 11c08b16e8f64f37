/*
 * Wraps setRemoteAudioSettings as a two-argument function value, passing the RemoteAudioKey and
 * CallAudioLevel straight to the controller.
 */
package app.elsalor.messenger.feature.calls

internal class GroupCallScreenRemoteAudioSettingsAction(
    private val receiver: GroupCallController
) : (RemoteAudioKey, CallAudioLevel) -> Unit {
    override fun invoke(p1: RemoteAudioKey, p2: CallAudioLevel) {
        receiver.setRemoteAudioSettings(p1, p2)
    }
}
