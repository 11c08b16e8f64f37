/*
 * Wraps a per-item key function as a lookup by list index.
 */
package app.elsalor.messenger.feature.settings

class AccountFileItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
