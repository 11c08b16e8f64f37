package app.elsalor.messenger.app.ui

import android.net.Uri

/**
 * Shared content waiting to be handled: the shared URIs, their MIME type and optional text.
 */
data class PendingShareData(
    val uris: List<Uri>,
    val mimeType: String,
    val text: String? = null,
)
