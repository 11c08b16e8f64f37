/*
 * Turns a per-string content type selector into an index-based one over the list.
 */
package app.elsalor.messenger.feature.settings

internal class AboutScreenItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
