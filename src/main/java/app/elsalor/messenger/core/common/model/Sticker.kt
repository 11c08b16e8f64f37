/*
 * Immutable value for one sticker; every field is required and non-null, including both URLs.
 */
package app.elsalor.messenger.core.common.model

data class Sticker(
    val id: String,
    val packId: String,
    val url: String,
    val thumbnailUrl: String,
    val emoji: String,
    val isAnimated: Boolean,
)
