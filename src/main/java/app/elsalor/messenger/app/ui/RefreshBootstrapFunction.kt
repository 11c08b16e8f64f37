/*
 * Presents SessionViewModel.refreshBootstrap as a no-argument function value that returns nothing.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.session.SessionViewModel

private class RefreshBootstrapFunction(
    private val viewModel: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshBootstrap()
    }
}
