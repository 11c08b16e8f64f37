/*
 * Starts as loading with no snapshot, while deviceWallpapers maps string keys to wallpapers held
 * apart from it.
 */
package app.elsalor.messenger.core.common.model

data class WallpaperSyncState(
    val snapshot: WallpaperSnapshot? = null,
    val loading: Boolean = true,
    val error: Boolean = false,
    val deviceWallpapers: Map<String, AccountWallpaper> = emptyMap(),
)
