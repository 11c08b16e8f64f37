/*
 * Same index-to-content-type mapping as ItemContentTypeLookup, applying contentType to
 * items[index].
 */
package app.elsalor.messenger.feature.settings

class ItemContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
