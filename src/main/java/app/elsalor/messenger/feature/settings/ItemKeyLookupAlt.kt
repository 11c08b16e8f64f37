/*
 * Same index-to-key mapping as ItemKeyLookup, applying key to items[index].
 */
package app.elsalor.messenger.feature.settings

class ItemKeyLookupAlt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
