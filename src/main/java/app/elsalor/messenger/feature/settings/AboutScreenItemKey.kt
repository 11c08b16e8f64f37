/*
 * Turns a per-string key selector into an index-based one over the list.
 */
package app.elsalor.messenger.feature.settings

internal class AboutScreenItemKey(
    private val key: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        key.invoke(items[index])
}
