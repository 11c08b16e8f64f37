/*
 * Passes the consent flag and region to onConfigure.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.AddressBookState

internal suspend fun configureConsent(
    onConfigure: suspend (Boolean, Boolean, String) -> Unit,
    state: AddressBookState,
    region: MutableState<String>
) {
    // The first argument is always false; the other two are read at call time.
    onConfigure(false, state.consent, region.value)
}
