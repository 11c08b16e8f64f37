/*
 * Suspending call forwarding a Uri, a string and a Float-consuming callback to uploadStickerFile,
 * returning its nullable string result unchanged.
 */
package app.elsalor.messenger.app.ui

import android.net.Uri
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class UploadStickerFile(
    private val controller: ChatThreadController,
) : suspend (Uri, String, (Float) -> Unit) -> String? by controller::uploadStickerFile
