/*
 * Generic form: returns key(items[index]); an out-of-range index throws.
 */
package app.elsalor.messenger.feature.chatlist

class ItemKeyWrapperB<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
