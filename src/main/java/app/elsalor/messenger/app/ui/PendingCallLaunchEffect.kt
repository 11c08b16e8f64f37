package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.elsalor.messenger.app.session.AppSessionUiState

/** Routes a pending call launch to the live or pending slot depending on the session, then marks it consumed. */
internal suspend fun runPendingCallLaunchEffect(
    pendingCallLaunchRequestId: Long?,
    onPendingCallLaunchConsumed: (Long) -> Unit,
    sessionState: State<AppSessionUiState>,
    liveAuthenticatedCallLaunchId: MutableState<Long?>,
    pendingAuthenticatedCallLaunchId: MutableState<Long?>
) {
    // A null id means nothing is queued, and the consumed callback never runs.
    val requestId = pendingCallLaunchRequestId ?: return
    if (sessionState.value is AppSessionUiState.Authenticated) {
        liveAuthenticatedCallLaunchId.value = requestId
    } else {
        pendingAuthenticatedCallLaunchId.value = requestId
    }
    // Runs whatever the session state, so afterwards the id survives only in one of the two slots.
    onPendingCallLaunchConsumed(requestId)
}
