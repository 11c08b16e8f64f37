/*
 * Adapts MainShellState.openCacheSettings into a plain no-argument function value.
 */
package app.elsalor.messenger.app.ui

/** Function reference to [MainShellState.openCacheSettings]. */
internal class OpenCacheSettingsAction(private val receiver: MainShellState) : () -> Unit {
    override fun invoke() = receiver.openCacheSettings()
}
