/*
 * Presents ChatThreadController.uploadStickerFile as a suspend function value taking a Uri, an
 * upload name and a progress callback, and returning the controller's string.
 */
package app.elsalor.messenger.app.ui

import android.net.Uri

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

private class UploadStickerFileFunction(
    private val controller: ChatThreadController,
) : suspend (Uri, String, (Float) -> Unit) -> String {
    override suspend fun invoke(file: Uri, uploadName: String, onProgress: (Float) -> Unit): String =
        controller.uploadStickerFile(file, uploadName, onProgress)
}
