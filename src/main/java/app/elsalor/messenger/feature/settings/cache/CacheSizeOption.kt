/*
 * Lists cache size limits, each pairing a string label resource with a byte count built from
 * powers of 1024.
 */
package app.elsalor.messenger.feature.settings.cache

import androidx.annotation.StringRes
import app.elsalor.messenger.feature.settings.R

enum class CacheSizeOption(
    @StringRes val labelRes: Int,
    val bytes: Long,
) {
    /**
     * 256 × 1024 × 1024 gives 268,435,456 bytes, and the Long literals keep the product in Long.
     */
    Mb256(bytes = 256L * 1024L * 1024L, labelRes = R.string.cache_size_256mb),
    Mb512(bytes = 512L * 1024L * 1024L, labelRes = R.string.cache_size_512mb),
    Gb1(bytes = 1L * 1024L * 1024L * 1024L, labelRes = R.string.cache_size_1gb),
    Gb2(bytes = 2L * 1024L * 1024L * 1024L, labelRes = R.string.cache_size_2gb),
    /**
     * NoLimit uses Long.MAX_VALUE as its byte count.
     */
    NoLimit(bytes = Long.MAX_VALUE, labelRes = R.string.cache_no_limit),
}
