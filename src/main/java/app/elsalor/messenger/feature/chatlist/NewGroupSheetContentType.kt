/*
 * Looks up items[index] and returns its content type; an out-of-range index throws.
 */
package app.elsalor.messenger.feature.chatlist

private class NewGroupSheetContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
