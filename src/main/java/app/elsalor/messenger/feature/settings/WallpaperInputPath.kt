/*
 * Saves base64 image data to a cache temp file and returns its path.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import android.util.Base64

import java.io.File

internal suspend fun wallpaperInputPath(context: Context, cropInput: Array<File?>, data: String): String {
    val output = File.createTempFile("wallpaper-input-", ".jpg", context.cacheDir)
    // Records the file before writing, so a failed decode or write still leaves it where the
    // caller can delete it.
    cropInput[0] = output
    output.writeBytes(Base64.decode(data.substringAfter(','), Base64.DEFAULT))
    return output.absolutePath
}
