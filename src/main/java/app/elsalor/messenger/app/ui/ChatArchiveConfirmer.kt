/*
 * Exposes the view model's chat-archive confirmation as a plain three-argument callback for UI
 * code.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.session.SessionViewModel

internal fun chatArchiveConfirmer(viewModel: SessionViewModel): (String, String, Boolean) -> Unit {
    return viewModel::confirmChatArchive
}
