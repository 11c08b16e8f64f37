/*
 * Turns a per-item content-type lambda into one that takes an index into items.
 */
package app.elsalor.messenger.core.designsystem.component

class IndexedContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
