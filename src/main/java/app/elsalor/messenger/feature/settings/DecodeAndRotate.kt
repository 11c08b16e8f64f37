package app.elsalor.messenger.feature.settings

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableIntState

import kotlin.jvm.internal.Ref

private suspend fun decodeAndRotate(
    context: Context,
    source: Uri,
    owned: Ref.ObjectRef<Bitmap>,
    turns: MutableIntState,
) {
    val bitmap = PhotoCropEngine.decode(context, source)
    try {
        owned.element = PhotoCropEngine.rotate(bitmap, turns.intValue)
    } finally {
        // Recycled only for a non-multiple of four turns; otherwise owned may hold this same
        // decoded bitmap.
        if (turns.intValue % 4 != 0) bitmap.recycle()
    }
}
