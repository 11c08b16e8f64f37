/*
 * Adapts a MainShellState to a function value that passes each AppRoute to navigate.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.navigation.AppRoute

internal class NavigateMainShell(
    private val receiver: MainShellState
) : Function1<AppRoute, Unit> {
    override operator fun invoke(route: AppRoute) {
        receiver.navigate(route)
    }
}
