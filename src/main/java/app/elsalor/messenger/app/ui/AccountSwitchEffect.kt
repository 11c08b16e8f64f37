/*
 * Reconciles per-account navigation state with the session each time it runs. The token of an
 * authenticated or password-pending session is remembered. Only a signed-out state with a
 * remembered token clears the queued entries, call-launch ids and shares. Afterwards, an
 * authenticated session promotes any parked share to the live slot, and every other state tears
 * down calls and the realtime client.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.elsalor.messenger.app.ElsalorNativeApplication
import app.elsalor.messenger.app.session.AppSessionUiState
import app.elsalor.messenger.core.navigation.ExternalEntryRequest
import app.elsalor.messenger.feature.calls.GroupCallControllerRegistry

internal suspend fun runAccountSwitchEffect(
    application: ElsalorNativeApplication,
    sessionState: State<AppSessionUiState>,
    previousAccountToken: MutableState<String?>,
    pendingAuthenticatedEntry: MutableState<ExternalEntryRequest?>,
    liveAuthenticatedEntry: MutableState<ExternalEntryRequest?>,
    pendingAuthenticatedCallLaunchId: MutableState<Long?>,
    liveAuthenticatedCallLaunchId: MutableState<Long?>,
    pendingAuthenticatedShare: MutableState<PendingShareData?>,
    liveAuthenticatedShare: MutableState<PendingShareData?>
) {
    when (val state = sessionState.value) {
        is AppSessionUiState.Authenticated -> previousAccountToken.value = state.session.token
        is AppSessionUiState.CloudPasswordRequired -> previousAccountToken.value = state.session.token
        is AppSessionUiState.SignedOut -> if (previousAccountToken.value != null) {
            pendingAuthenticatedEntry.value = null
            liveAuthenticatedEntry.value = null
            pendingAuthenticatedCallLaunchId.value = null
            liveAuthenticatedCallLaunchId.value = null
            pendingAuthenticatedShare.value = null
            liveAuthenticatedShare.value = null
            previousAccountToken.value = null
        }
        else -> Unit
    }
    if (sessionState.value is AppSessionUiState.Authenticated) {
        pendingAuthenticatedShare.value?.let {
            liveAuthenticatedShare.value = it
            pendingAuthenticatedShare.value = null
        }
    } else {
        // Also reached for CloudPasswordRequired and any other non-authenticated state, not only
        // SignedOut.
        val currentCall = GroupCallControllerRegistry.current
        currentCall?.leaveCall()
        application.callSessionManager.clearController()
        application.clearRealtimeClient()
    }
}
