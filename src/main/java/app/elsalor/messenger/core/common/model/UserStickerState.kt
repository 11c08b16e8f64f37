/*
 * Sticker ids a user used recently or favorited, plus usage counts.
 */
package app.elsalor.messenger.core.common.model

data class UserStickerState(
    val recentStickerIds: List<String>,
    val favoriteStickerIds: List<String>,
    val usageCounts: Map<String, Int>
)
