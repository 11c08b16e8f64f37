package app.elsalor.messenger.core.designsystem.component

import app.elsalor.messenger.core.common.model.Sticker

/** Ключ элемента LazyVerticalGrid по индексу — делегирует в [key] для стикера. */
class StickerGridItemKey(
    private val key: (Sticker) -> Any,
    private val items: List<Sticker>
) : (Int) -> Any {
    /**
     * Keys must be unique across items, or the lazy grid throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
