/*
 * Presents SessionViewModel.submitCloudPassword as a function value, passing the entered password
 * through as is.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.session.SessionViewModel

internal class SubmitCloudPasswordFunction(
    private val viewModel: SessionViewModel,
) : (String) -> Unit {
    override fun invoke(password: String) {
        viewModel.submitCloudPassword(password)
    }
}
