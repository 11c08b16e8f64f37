package app.elsalor.messenger.core.designsystem.component

/** Функция LazyVerticalGrid по умолчанию: для любого элемента возвращает null. */
object StickerGridNoKey : (Any?) -> Any? {
    /**
     * With a null key, the grid falls back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
