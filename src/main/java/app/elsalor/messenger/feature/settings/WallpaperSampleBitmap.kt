/*
 * Decodes a wallpaper bitmap from the file at path when one is given, otherwise from the draft's
 * inline data. It returns null when there is no image data or decoding fails.
 */
package app.elsalor.messenger.feature.settings

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import app.elsalor.messenger.core.common.model.WallpaperDraft

internal class WallpaperSampleBitmap(
    private val wallpaper: WallpaperDraft,
    private val path: String?,
) {
    fun load(): Bitmap? =
        if (path != null) {
            BitmapFactory.decodeFile(path)
        } else {
            wallpaper.imageData?.let { data ->
                val bytes = Base64.decode(data.substringAfter(','), Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }
}
