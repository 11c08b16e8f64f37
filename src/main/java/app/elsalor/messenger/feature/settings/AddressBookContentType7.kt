/*
 * Maps a list index to the content type of the item there.
 */
package app.elsalor.messenger.feature.settings

internal class AddressBookContentType7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
