/*
 * Zero-argument callback that forwards each invocation to the navigation state's
 * openNotificationsSettings.
 */
package app.elsalor.messenger.app.ui


internal class OpenNotificationsSettingsReference(
    private val navState: MainShellState,
) : Function0<Unit> {
    override fun invoke() {
        navState.openNotificationsSettings()
    }
}
