/*
 * Asks the session view model to refresh bootstrap data, and nothing is returned here.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.session.SessionViewModel

internal class RefreshBootstrapAction(private val sessionViewModel: SessionViewModel) {
    operator fun invoke() = sessionViewModel.refreshBootstrap()
}
