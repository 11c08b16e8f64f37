/*
 * Decodes an image from a Uri through PhotoCropEngine, turns it by quarter turns and hands the
 * result out through a Ref holder, which decodeBitmap turns into a plain return value.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableIntState

import androidx.compose.runtime.mutableIntStateOf
import kotlin.jvm.internal.Ref

internal suspend fun decodeAndRotate(
    context: Context,
    source: Uri,
    owned: Ref.ObjectRef<Bitmap>,
    turns: MutableIntState,
) {
    val bitmap = PhotoCropEngine.decode(context, source)
    try {
        owned.element = PhotoCropEngine.rotate(bitmap, turns.intValue)
    } finally {
        // The decoded bitmap is recycled when turns modulo 4 is nonzero, e.g. 1 or -3, even if
        // rotate throws; at 0 or 4 it is kept.
        if (turns.intValue % 4 != 0) bitmap.recycle()
    }
}

/** Decodes the source and turns it by quarter turns; the returned bitmap belongs to the caller. */
internal suspend fun decodeBitmap(context: Context, source: Uri, turns: Int): Bitmap {
    val owned = Ref.ObjectRef<Bitmap>()
    decodeAndRotate(context, source, owned, mutableIntStateOf(turns))
    return owned.element
}
