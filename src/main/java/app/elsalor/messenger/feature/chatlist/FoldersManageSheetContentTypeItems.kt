/*
 * Maps a list index to the content type that the given function computes for the element at that
 * index.
 */
package app.elsalor.messenger.feature.chatlist

class FoldersManageSheetContentTypeItems(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
