/*
 * Applies a wallpaper change either locally or through the server. Device scope resolves the draft
 * to a color plus inline image data and saves it without any request. Other scopes send a PUT
 * under the repository mutex and publish the returned snapshot. A 409 conflict triggers a refetch
 * whose failure is ignored, and the error is still rethrown.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.AccountWallpaper
import app.elsalor.messenger.core.common.model.WallpaperDraft
import app.elsalor.messenger.core.common.model.WallpaperScope
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.File
import java.util.Base64

internal suspend fun WallpaperRepository.updateWallpaper(
    scope: WallpaperScope,
    wallpaper: WallpaperDraft?,
    chatId: String?,
    baseRevision: Long,
) {
    if (scope == WallpaperScope.Device) {
        val selection = wallpaper?.let {
            // Inline imageData wins; otherwise the stored image file is read and embedded as a
            // base64 JPEG data URL.
            val imageUrl = it.imageData ?: it.imageId?.let { imageId ->
                val image = File(image(imageId))
                "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(image.readBytes())
            }
            AccountWallpaper(color = it.color, imageData = imageUrl)
        }
        saveDeviceWallpaper(chatId, selection)
        return
    }
    // Holding the mutex across request and publish keeps concurrent updates from publishing out of
    // order.
    mutex.withLock {
        requireCurrent()
        // A null draft is sent as JSON null; color and imageId keys are always present, and
        // imageData only when set.
        val wallpaperJson = wallpaper?.let {
            JSONObject()
                .put("color", it.color ?: JSONObject.NULL)
                .put("imageId", it.imageId ?: JSONObject.NULL)
                .apply { if (it.imageData != null) put("imageData", it.imageData) }
        } ?: JSONObject.NULL
        val body = JSONObject()
            .put("scope", scope.wire)
            .put("baseRevision", baseRevision)
            .put("wallpaper", wallpaperJson)
        try {
            // A null chatId targets the account default; the chat id passes through segment before
            // entering the path.
            val path = if (chatId == null) "/users/me/wallpapers/default" else "/chats/${segment(chatId)}/wallpaper"
            publish(parseWallpaperSnapshot(request("PUT", path, body)))
            // Runs only after a successful publish, dropping the device-only selection for this
            // chat.
            saveDeviceWallpaper(chatId, null)
        } catch (error: WallpaperRequestException) {
            if (error.status != 409) throw error
            // On a conflict, refresh from the server (ignoring any failure) and still report the error.
            runCatching {
                val snapshot = request("GET", "/users/me/wallpapers")
                publish(parseWallpaperSnapshot(snapshot))
            }
            throw error
        }
    }
}
