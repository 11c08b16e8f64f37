/*
 * Exposes wallpaper sync state as a StateFlow, with suspend calls to refresh, list changes, fetch
 * images and apply updates.
 */
package app.elsalor.messenger.core.common.model

import kotlinx.coroutines.flow.StateFlow

/** Account wallpaper state and mutation boundary. */
interface WallpaperController {
    val state: StateFlow<WallpaperSyncState>
    suspend fun refresh()
    /**
     * By default this returns an empty list, so implementers may leave change history out.
     */
    suspend fun changes(chatId: String, since: Long, until: Long = 253_402_300_799_999): List<WallpaperChange> = emptyList()
    suspend fun image(id: String): String
    suspend fun update(chatId: String, scope: WallpaperScope, wallpaper: WallpaperDraft, baseRevision: Long)
    fun close()
}
