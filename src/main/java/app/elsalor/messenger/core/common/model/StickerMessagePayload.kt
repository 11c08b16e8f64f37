/*
 * Immutable value naming a sticker by stickerId and packId, the only required fields; width and
 * height default to 256, the nullable URLs and emoji default to null, and tags defaults to an
 * empty list.
 */
package app.elsalor.messenger.core.common.model

data class StickerMessagePayload(
    val stickerId: String,
    val packId: String,
    val format: String = "",
    val width: Int = 256,
    val height: Int = 256,
    val previewUrl: String? = null,
    val assetUrl: String? = null,
    val emoji: String? = null,
    val tags: List<String> = emptyList(),
)
