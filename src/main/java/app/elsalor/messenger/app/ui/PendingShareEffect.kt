/*
 * Places an incoming share in the live slot when authenticated or parks it otherwise, then
 * acknowledges it.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.elsalor.messenger.app.session.AppSessionUiState

/** Consumes a pending share and retains it until authentication. */
internal suspend fun runPendingShareEffect(
    pendingShareData: PendingShareData?,
    onShareConsumed: () -> Unit,
    sessionState: State<AppSessionUiState>,
    liveAuthenticatedShare: MutableState<PendingShareData?>,
    pendingAuthenticatedShare: MutableState<PendingShareData?>
) {
    val share = pendingShareData ?: return
    if (sessionState.value is AppSessionUiState.Authenticated) liveAuthenticatedShare.value = share
    else pendingAuthenticatedShare.value = share
    // Acknowledged in both branches; a parked share is moved to the live slot by the
    // account-switch effect once authenticated.
    onShareConsumed()
}
