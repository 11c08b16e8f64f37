package app.elsalor.messenger.core.designsystem.component

import app.elsalor.messenger.core.common.model.Sticker

/** Content-type элемента LazyVerticalGrid по индексу — делегирует в [contentType] для стикера. */
class StickerGridContentType(
    private val contentType: (Sticker) -> Any?,
    private val items: List<Sticker>
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's compositions. Null is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
