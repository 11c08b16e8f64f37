/*
 * Builds a click handler that retries one pending address operation.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.PendingAddressOperation

import kotlinx.coroutines.CoroutineScope

internal fun retryOperationAction(
    onRetry: suspend (String) -> Unit,
    pending: PendingAddressOperation,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<Boolean>
): () -> Unit {
    // Each click reads pending.operation.operationId and passes it to onRetry inside
    // runAddressTask, using the scope and flags given here.
    return { runAddressTask(scope, busy, error) { onRetry(pending.operation.operationId) } }
}
