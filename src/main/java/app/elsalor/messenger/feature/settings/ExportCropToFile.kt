/*
 * Exports the selected part of a bitmap through PhotoCropEngine.export and passes the file out
 * through a Ref holder, which saveCroppedFile turns into a return value.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import android.graphics.Bitmap

import java.io.File

import kotlin.jvm.internal.Ref

internal suspend fun exportCropToFile(
    output: Ref.ObjectRef<File?>,
    context: Context,
    image: Bitmap,
    selected: CropSelection,
    ratio: Float,
    avatar: Boolean,
) {
    output.element =
        PhotoCropEngine.export(
            context = context,
            bitmap = image,
            selection = selected,
            aspect = ratio,
            avatar = avatar,
        )
}

/** Writes the selected part of source to a new JPEG file in the cache. */
internal suspend fun saveCroppedFile(
    context: Context,
    source: Bitmap,
    selection: CropSelection,
    aspect: Float,
    avatar: Boolean,
): File {
    val output = Ref.ObjectRef<File?>()
    exportCropToFile(output, context, source, selection, aspect, avatar)
    // checkNotNull throws IllegalStateException if export left the holder null, so callers get a
    // File or an exception.
    return checkNotNull(output.element)
}
