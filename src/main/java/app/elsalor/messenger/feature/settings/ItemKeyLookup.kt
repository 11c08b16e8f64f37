/*
 * Maps a list index to key(items[index]); an index outside items throws.
 */
package app.elsalor.messenger.feature.settings

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
