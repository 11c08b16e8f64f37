/*
 * Decodes the picked image, exports it with a centred, unzoomed crop at the clamped aspect ratio,
 * and returns the resulting file through output.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import kotlin.jvm.internal.Ref

import java.io.File

internal suspend fun exportPickedPhoto(context: Context, uri: Uri, output: Ref.ObjectRef<File?>, aspect: Float) {
    val bitmap = PhotoCropEngine.decode(context, uri)
    try {
        // Clamps the ratio to 0.2–5, so an aspect of 8 is exported at 5.
        val value = aspect.coerceIn(0.2f, 5f)
        output.element = PhotoCropEngine.export(
            context = context,
            bitmap = bitmap,
            selection = CropSelection(zoom = 1f, focusX = 0.5f, focusY = 0.5f),
            aspect = value,
            avatar = false,
        )
    } finally {
        bitmap.recycle()
    }
}
