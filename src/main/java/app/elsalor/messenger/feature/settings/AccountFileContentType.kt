package app.elsalor.messenger.feature.settings

/**
 * Maps a list index to that item's content type.
 */
class AccountFileContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
