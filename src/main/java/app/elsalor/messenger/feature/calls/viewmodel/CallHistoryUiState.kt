/*
 * Defines the three shapes the call history screen can be in: still loading, a list of entries, or
 * an empty message.
 */
package app.elsalor.messenger.feature.calls.viewmodel

import app.elsalor.messenger.feature.calls.CallLogEntry

sealed interface CallHistoryUiState {
    data object Loading : CallHistoryUiState
    data class Content(val entries: List<CallLogEntry>, val syncFailed: Boolean = false) : CallHistoryUiState
    data class Empty(val titleRes: Int, val messageRes: Int, val syncFailed: Boolean = false) : CallHistoryUiState
}
