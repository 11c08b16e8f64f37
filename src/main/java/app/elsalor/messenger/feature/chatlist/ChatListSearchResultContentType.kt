/*
 * Looks up the search result at an index and returns its content type.
 */
package app.elsalor.messenger.feature.chatlist

private class ChatListSearchResultContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
