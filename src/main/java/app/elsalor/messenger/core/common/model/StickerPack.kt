/*
 * Sticker pack value holding its stickers; isCustom defaults to false.
 */
package app.elsalor.messenger.core.common.model

data class StickerPack(
    val id: String,
    val name: String,
    val thumbnailUrl: String,
    val stickers: List<Sticker>,
    val isCustom: Boolean = false,
)
