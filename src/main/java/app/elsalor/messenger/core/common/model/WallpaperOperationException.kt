/*
 * Reports a failed wallpaper request as an IOException whose message includes the status.
 */
package app.elsalor.messenger.core.common.model

import java.io.IOException

open class WallpaperOperationException(val status: Int) :
    IOException("Wallpaper request failed ($status)")
