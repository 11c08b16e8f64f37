/*
 * Uploads an avatar from a URI through the session view model, and any upload failure comes back
 * as null.
 */
package app.elsalor.messenger.app.ui

import android.net.Uri

import app.elsalor.messenger.app.session.SessionViewModel

internal class AvatarUploadAction(private val sessionViewModel: SessionViewModel) {
    suspend operator fun invoke(uri: Uri): String? = sessionViewModel.uploadAvatar(uri).getOrNull()
}
