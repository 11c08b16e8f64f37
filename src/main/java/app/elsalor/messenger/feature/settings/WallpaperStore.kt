/*
 * Copies a photo into a new randomly named JPEG under the app's wallpapers folder and applies it
 * through DeviceAppearance. On any error it deletes the copy and rethrows.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import app.elsalor.messenger.core.designsystem.theme.DeviceAppearance
import java.io.File
import java.util.UUID

object WallpaperStore {
    fun install(context: Context, source: File) {
        val directory = File(context.filesDir, "wallpapers").apply { mkdirs() }
        val target = File(directory, "${UUID.randomUUID()}.jpg")
        try {
            // overwrite = false makes the copy fail rather than replace an existing file.
            source.copyTo(target, overwrite = false)
            DeviceAppearance.setWallpaper(context, target)
        } catch (error: Throwable) {
            target.delete()
            throw error
        }
    }
}
