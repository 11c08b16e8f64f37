/*
 * Returns a per-index lookup that maps a list position to its content type.
 */
package app.elsalor.messenger.feature.calls

fun itemContentTypeAt(
    items: List<*>,
    contentType: (Any?) -> Any?,
): (Int) -> Any? = { index -> contentType(items[index]) }
