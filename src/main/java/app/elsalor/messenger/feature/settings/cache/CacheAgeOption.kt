/*
 * Lists cache-age choices, each pairing a string label resource with a day count.
 */
package app.elsalor.messenger.feature.settings.cache

import androidx.annotation.StringRes
import app.elsalor.messenger.feature.settings.R

enum class CacheAgeOption(@StringRes val labelRes: Int, val days: Int?) {
    Days7(R.string.cache_age_7_days, 7),
    Days30(R.string.cache_age_30_days, 30),
    Days90(R.string.cache_age_90_days, 90),
    /**
     * Never has null days rather than a count.
     */
    Never(R.string.cache_age_never, null),
}
