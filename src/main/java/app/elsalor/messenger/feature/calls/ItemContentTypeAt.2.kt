package app.elsalor.messenger.feature.calls

private class ItemContentTypeAt(
    val contentType: (Any) -> Any?,
    val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Same bounds rule as the key lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
