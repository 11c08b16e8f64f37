package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.AccountWallpaper
import app.elsalor.messenger.core.common.model.ChatWallpapers
import app.elsalor.messenger.core.common.model.WallpaperEntry
import app.elsalor.messenger.core.common.model.WallpaperSnapshot
import org.json.JSONObject

private fun parseWallpaperSnapshotEntry(entryJson: JSONObject?): WallpaperEntry? {
    if (entryJson == null) return null
    val wallpaperJson = entryJson.optJSONObject("wallpaper")
    // Whole-string regex checks: a malformed or missing color or imageId becomes null instead of
    // failing the parse, so one bad field never discards the entry.
    val wallpaper = wallpaperJson?.let { item ->
        AccountWallpaper(
            color = item.optString("color").takeIf { it.matches(Regex("#[a-fA-F0-9]{6}")) },
            imageId = item.optString("imageId").takeIf { it.matches(Regex("[a-f0-9]{64}")) },
        )
    }
    // revision, updatedAt and updatedBy are required; getLong/getString throw JSONException when
    // they are absent, unlike the optional wallpaper.
    return WallpaperEntry(
        wallpaper = wallpaper,
        revision = entryJson.getLong("revision"),
        updatedAt = entryJson.getString("updatedAt"),
        updatedBy = entryJson.getString("updatedBy"),
    )
}

fun parseWallpaperSnapshot(json: JSONObject): WallpaperSnapshot {
    // "chats" is required, while a missing "global" yields a null entry.
    val chatsJson = json.getJSONArray("chats")
    return WallpaperSnapshot(
        revision = json.getLong("revision"),
        global = parseWallpaperSnapshotEntry(json.optJSONObject("global")),
        chats = (0 until chatsJson.length()).map { index ->
            val item = chatsJson.getJSONObject(index)
            ChatWallpapers(
                chatId = item.getString("chatId"),
                personal = parseWallpaperSnapshotEntry(item.optJSONObject("personal")),
                shared = parseWallpaperSnapshotEntry(item.optJSONObject("shared")),
            )
        },
    )
}
