/*
 * Holds one chosen attachment's Uri, MIME type, file name and round-video flag.
 */
package app.elsalor.messenger.feature.chat

import android.net.Uri

data class AttachmentSelection(val uri: Uri, val mimeType: String, val fileName: String, val isRoundVideo: Boolean = false)
