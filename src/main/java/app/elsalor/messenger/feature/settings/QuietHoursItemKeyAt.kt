/*
 * Maps an index to the key of the zone id there.
 */
package app.elsalor.messenger.feature.settings

class QuietHoursItemKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
