package app.elsalor.messenger.core.common.model

/**
 * Picks the wallpaper for a chat: device override, then the newer of personal/shared, then global.
 * The device map's "" key overrides the global wallpaper.
 */
fun resolveWallpaper(
    snapshot: WallpaperSnapshot?,
    chatId: String? = null,
    direct: Boolean = true,
    device: Map<String, AccountWallpaper> = emptyMap(),
): ResolvedWallpaper {
    val global = device[""] ?: snapshot?.global?.wallpaper
    // Non-direct chats skip device, personal and shared per-chat wallpapers.
    if (!direct) return ResolvedWallpaper(global, "global")
    if (chatId != null && device.containsKey(chatId)) return ResolvedWallpaper(device[chatId], "device")
    val chat = snapshot?.chats?.firstOrNull { it.chatId == chatId }
    val personal = chat?.personal
    // Personal wins only on a strictly higher revision, and a missing shared counts as 0, so
    // personal 5 against shared 5 picks shared.
    if (personal != null && personal.revision > (chat?.shared?.revision ?: 0L)) {
        // A newer personal entry without a wallpaper hides shared and falls back to global.
        return ResolvedWallpaper(personal.wallpaper ?: global, if (personal.wallpaper != null) "personal" else "global")
    }
    chat?.shared?.wallpaper?.let { return ResolvedWallpaper(it, "shared") }
    return ResolvedWallpaper(global, "global")
}
