/*
 * Maps a list index to the key of the item there.
 */
package app.elsalor.messenger.feature.settings

internal class AddressBookItemKey6(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
