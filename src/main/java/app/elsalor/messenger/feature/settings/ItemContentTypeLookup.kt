/*
 * Maps a list index to contentType(items[index]), the index-based form lazy list APIs use.
 */
package app.elsalor.messenger.feature.settings

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
