/*
 * Saves address-book settings with both flags set to true and the current region.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

internal suspend fun configureRegion(
    configure: suspend (Boolean, Boolean, String) -> Unit,
    regionState: MutableState<String>,
) {
    configure(true, true, regionState.value)
}
