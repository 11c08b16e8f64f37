/*
 * Returns a per-index lookup that maps a list position to its key.
 */
package app.elsalor.messenger.feature.calls

fun itemKeyAt(
    items: List<*>,
    key: (Any?) -> Any?,
): (Int) -> Any? = { index -> key(items[index]) }
