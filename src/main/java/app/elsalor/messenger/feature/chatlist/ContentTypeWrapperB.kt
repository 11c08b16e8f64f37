/*
 * Generic form: returns contentType(items[index]); an out-of-range index throws.
 */
package app.elsalor.messenger.feature.chatlist

class ContentTypeWrapperB<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
