/*
 * Holds revisioned wallpaper state: an optional global entry plus the per-chat entries that
 * resolveWallpaper searches.
 */
package app.elsalor.messenger.core.common.model

data class WallpaperSnapshot(
    val revision: Long,
    val global: WallpaperEntry? = null,
    val chats: List<ChatWallpapers> = emptyList(),
)
