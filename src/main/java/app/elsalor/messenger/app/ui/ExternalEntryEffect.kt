/*
 * Routes a one-shot external entry request into the live or pending slot, then acknowledges it by
 * id.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.elsalor.messenger.app.session.AppSessionUiState
import app.elsalor.messenger.core.navigation.ExternalEntryRequest
import app.elsalor.messenger.core.navigation.requiresAuthenticatedSession

internal suspend fun runExternalEntryEffect(
    externalEntryRequest: ExternalEntryRequest?,
    onExternalEntryConsumed: (Long) -> Unit,
    sessionState: State<AppSessionUiState>,
    liveAuthenticatedEntry: MutableState<ExternalEntryRequest?>,
    pendingAuthenticatedEntry: MutableState<ExternalEntryRequest?>
) {
    val request = externalEntryRequest ?: return
    // A request whose route needs no authenticated session goes into neither slot but is still
    // reported consumed below.
    if (request.route.requiresAuthenticatedSession()) {
        if (sessionState.value is AppSessionUiState.Authenticated) {
            liveAuthenticatedEntry.value = request
        } else {
            // Held until sign-in; the account-switch effect clears it on sign-out after a
            // remembered account.
            pendingAuthenticatedEntry.value = request
        }
    }
    onExternalEntryConsumed(request.id)
}
