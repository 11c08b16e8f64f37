/*
 * Pairs a chat id with optional personal and shared wallpaper entries.
 */
package app.elsalor.messenger.core.common.model

data class ChatWallpapers(
    val chatId: String,
    val personal: WallpaperEntry? = null,
    val shared: WallpaperEntry? = null,
)
