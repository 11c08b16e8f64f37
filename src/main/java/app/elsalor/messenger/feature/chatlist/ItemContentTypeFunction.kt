/*
 * Maps a list index to the content type of the item at that index.
 */
package app.elsalor.messenger.feature.chatlist

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
