/*
 * Adapts SessionViewModel.uploadAvatar to a suspend function value that yields the returned string
 * on success and null on any failure.
 */
package app.elsalor.messenger.app.ui

import android.net.Uri

import app.elsalor.messenger.app.session.SessionViewModel

private class UploadAvatarFunction(
    private val sessionViewModel: SessionViewModel,
) : suspend (Uri) -> String? {
    override suspend fun invoke(uri: Uri): String? =
        sessionViewModel.uploadAvatar(uri).getOrNull()
}
