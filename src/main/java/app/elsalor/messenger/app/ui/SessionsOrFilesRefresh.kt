/*
 * Refreshes data for the route that is current when called: Sessions refreshes at once and then
 * polls without end, Files refreshes once, and other routes do nothing.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.data.auth.account.AccountManagementRepository
import kotlinx.coroutines.delay

internal suspend fun refreshSessionsOrFiles(
    navState: MainShellState,
    managementRepository: AccountManagementRepository,
) {
    // The route is read once, so navigating away does not stop polling; only cancelling the
    // coroutine ends it.
    when (navState.currentRoute) {
        AppRoute.Sessions -> {
            managementRepository.refreshSessions()
            // Keep the sessions list fresh every 30 seconds while this runs.
            while (true) {
                // Cancellable suspension point where the endless loop exits.
                delay(30_000)
                managementRepository.refreshSessions()
            }
        }
        AppRoute.Files -> managementRepository.refreshFiles()
        else -> Unit
    }
}
