/*
 * Zero-argument callback that forwards each invocation to the navigation state's openProfile.
 */
package app.elsalor.messenger.app.ui


internal class OpenProfileReference(private val navState: MainShellState) : Function0<Unit> {
    override fun invoke() {
        navState.openProfile()
    }
}
