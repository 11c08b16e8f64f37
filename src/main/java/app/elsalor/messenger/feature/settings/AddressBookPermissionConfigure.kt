/*
 * Calls the given suspend callback with two true flags and the region's current value.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

internal suspend fun configure(
    configure: suspend (Boolean, Boolean, String) -> Unit,
    region: MutableState<String>
) {
    configure(true, true, region.value)
}
