/*
 * Presents SessionViewModel.invalidatePresence as a plain function value taking a user id and an
 * optional status.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.session.SessionViewModel

internal class InvalidatePresenceFunction(
    private val viewModel: SessionViewModel,
) : (String, String?) -> Unit {
    override fun invoke(userId: String, status: String?) {
        viewModel.invalidatePresence(userId, status)
    }
}
