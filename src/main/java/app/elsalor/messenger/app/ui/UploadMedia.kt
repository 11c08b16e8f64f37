/*
 * Uploads the content at a Uri under the given file name, reports progress through the callback
 * and returns the repository's string result.
 */
package app.elsalor.messenger.app.ui

import android.net.Uri
import app.elsalor.messenger.core.common.repository.ChatRepository

internal suspend fun uploadMedia(
    repository: ChatRepository,
    uri: Uri,
    fileName: String,
    onProgress: (Float) -> Unit
): String = repository.uploadMedia(uri, fileName, onProgress)
