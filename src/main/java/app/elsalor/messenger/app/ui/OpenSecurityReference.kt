/*
 * Zero-argument callback that forwards each invocation to the navigation state's openSecurity.
 */
package app.elsalor.messenger.app.ui


internal class OpenSecurityReference(private val navState: MainShellState) : Function0<Unit> {
    override fun invoke() {
        navState.openSecurity()
    }
}
