/*
 * Hands the cropped file and the context to WallpaperStore.install.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import java.io.File

internal fun installChatBackground(context: Context, cropped: File) {
    WallpaperStore.install(context, cropped)
}
