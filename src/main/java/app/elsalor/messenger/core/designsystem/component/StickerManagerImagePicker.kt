package app.elsalor.messenger.core.designsystem.component

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.StickerPack

/**
 * Загрузка картинки как кастомного стикера — uploadMedia (с прогрессом) →
 * detect mime/размеры/формат → addCustomSticker. Ошибка — в snackbar.
 */
@Suppress("TooGenericExceptionCaught") // любую ошибку передаём пользователю в snackbar
internal suspend fun uploadStickerImage(
    isUploading: MutableState<Boolean>,
    uploadProgress: MutableFloatState,
    context: Context,
    uri: Uri,
    onUploadMedia: suspend (Uri, String, (Float) -> Unit) -> String,
    onAddCustomSticker: suspend (String, String, Int, Int, String?) -> StickerPack,
    onPacksChanged: () -> Unit,
    customPack: MutableState<StickerPack?>,
    snackbarHostState: SnackbarHostState
) {
    // The progress is reset before each upload so the bar never starts from the previous upload's
    // value.
    isUploading.value = true
    uploadProgress.floatValue = 0f
    try {
        // If the resolver reports no type, "image/jpeg" is used for both the upload and the format
        // detection.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        val refid = onUploadMedia(uri, mime) { p -> uploadProgress.floatValue = p }
        val (w, h) = detectImageDimensions(context, uri)
        val format = detectStickerFormat(mime, uri.lastPathSegment)
        // Стикер сохраняется без emoji.
        val created = onAddCustomSticker(refid, format, w, h, null)
        customPack.value = created
        onPacksChanged()
    } catch (e: Throwable) {
        // A null or blank error message falls back to the generic text.
        snackbarHostState.showSnackbar(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось загрузить стикер")
    } finally {
        // Runs after success, after the snackbar is shown, or on cancellation, so the flag clears either way.
        isUploading.value = false
    }
}
