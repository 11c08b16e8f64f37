/*
 * Logs the user out through the session view model.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.session.SessionViewModel

internal class LogoutAction(private val sessionViewModel: SessionViewModel) {
    operator fun invoke() = sessionViewModel.logout()
}
