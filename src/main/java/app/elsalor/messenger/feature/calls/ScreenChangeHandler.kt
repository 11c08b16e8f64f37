/*
 * Used as a function, it forwards each screen-share phase to screenChanged.
 */
package app.elsalor.messenger.feature.calls

internal class ScreenChangeHandler(
    private val receiver: CallSoundEvents,
) : (ScreenSharePhase) -> Unit {
    override fun invoke(phase: ScreenSharePhase) {
        receiver.screenChanged(phase)
    }
}
