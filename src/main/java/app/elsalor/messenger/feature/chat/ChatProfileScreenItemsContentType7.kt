/*
 * Returns the content type the given function computes for the item at a list index.
 */
package app.elsalor.messenger.feature.chat

class ChatProfileScreenItemsContentType7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
