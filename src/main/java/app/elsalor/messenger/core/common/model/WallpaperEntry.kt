/*
 * Holds one possibly-null wallpaper plus the revision that orders competing entries.
 */
package app.elsalor.messenger.core.common.model

data class WallpaperEntry(
    val wallpaper: AccountWallpaper?,
    val revision: Long,
    val updatedAt: String,
    val updatedBy: String,
)
