/*
 * Orders region codes by their country display names, using Locale("", code).displayCountry in the
 * default locale and then compareValues.
 */
package app.elsalor.messenger.feature.settings

import java.util.Locale
import kotlin.comparisons.compareValues

private class CountryNameComparator<T> :
    Comparator<String> {
    override fun compare(
        a: String,
        b: String,
    ): Int {
        val locA = Locale("", a).displayCountry
        val locB = Locale("", b).displayCountry
        return compareValues(locA, locB)
    }
}
