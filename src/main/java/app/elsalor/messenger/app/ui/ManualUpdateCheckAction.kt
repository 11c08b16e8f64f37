/*
 * Builds a click handler that starts a manual update check. Each call of the returned lambda hands
 * the same scope, context, update state, messages and MutableState holders to
 * runManualUpdateCheck. Anything it stores in those holders reaches the caller.
 */
package app.elsalor.messenger.app.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import app.elsalor.messenger.app.update.UpdateUiState

import kotlinx.coroutines.CoroutineScope

/**
 * Arguments are captured when the lambda is built, so new message strings need a new lambda.
 */
internal fun manualUpdateCheckAction(
    scope: CoroutineScope,
    isCheckingUpdateManually: MutableState<Boolean>,
    context: Context,
    updateState: UpdateUiState,
    updateUpToDateMessage: String,
    updateSnackbarHostState: SnackbarHostState,
    updateCheckFailedMessage: String,
    manualUpdateStatus: MutableState<String?>,
    manualUpdateFailed: MutableState<Boolean>
): () -> Unit = {
    runManualUpdateCheck(
        scope = scope,
        isCheckingUpdateManually = isCheckingUpdateManually,
        context = context,
        updateState = updateState,
        updateUpToDateMessage = updateUpToDateMessage,
        updateSnackbarHostState = updateSnackbarHostState,
        updateCheckFailedMessage = updateCheckFailedMessage,
        manualUpdateStatus = manualUpdateStatus,
        manualUpdateFailed = manualUpdateFailed
    )
}
