/*
 * Maps an index to the content type of the zone id there.
 */
package app.elsalor.messenger.feature.settings

class QuietHoursContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
