package app.elsalor.messenger.feature.settings

import android.content.Context
import android.graphics.Bitmap

import java.io.File

import kotlin.jvm.internal.Ref

/**
 * output.element is set only if export returns; if it throws, output keeps its old value.
 */
private suspend fun exportCropToFile(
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
            source = image,
            selection = selected,
            ratio = ratio,
            avatar = avatar,
        )
}
