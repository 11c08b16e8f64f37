/*
 * Renders one row for a pending address book operation: a name, a status line, a retry button for
 * failed operations and a cancel button. Each button launches its suspend callback in the caller's
 * scope with the operation id. It sets busy and clears error first, sets error if the callback
 * throws, and clears busy when the callback ends. The busy and error flags belong to the caller;
 * this row only writes them and never reads them.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.AddressBookState
import app.elsalor.messenger.core.common.model.PendingAddressOperation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AddressBookPeopleTileContent(
    pending: PendingAddressOperation,
    scope: CoroutineScope,
    onRetry: suspend (String) -> Unit,
    state: AddressBookState,
    onCancel: suspend (String) -> Unit,
    title: String,
    busy: MutableState<Boolean>,
    error: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        // Prefer the pending card name, then the operation name, then the matching entry's card, then the title.
        val addedName = pending.operation.card?.name
            ?: pending.operation.name
            ?: state.snapshot.entries.firstOrNull { it.id == pending.operation.entryId }?.card?.name
            ?: title
        // Weight 1f gives the text column all the width the buttons leave, so a long name is cut
        // to one ellipsized line instead of pushing the buttons off the row.
        Column(
            Modifier.weight(1f).padding(vertical = 8.dp),
            Arrangement.Top,
            Alignment.Start
        ) {
            Text(
                addedName,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                stringResource(
                    when {
                        // Only the exact error code "version_conflict" gets the conflict text. Any
                        // other non-null error, e.g. "timeout", shows the generic request error,
                        // and a null error means the operation is still waiting.
                        pending.error == "version_conflict" -> R.string.contacts_conflict
                        pending.error != null -> R.string.account_request_error
                        else -> R.string.contacts_waiting
                    }
                ),
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (pending.error != null) {
            // Retry appears only for failed operations and, like cancel, is disabled while the
            // address book is syncing.
            IconButton(
                {
                    scope.launch {
                        busy.value = true
                        error.value = false
                        // Cancellation resets busy and is rethrown so the coroutine still ends as
                        // cancelled; any other failure is caught into the error flag, after which
                        // busy is reset.
                        try {
                            onRetry(pending.operation.operationId)
                        } catch (cause: CancellationException) {
                            busy.value = false
                            throw cause
                        } catch (_: Throwable) {
                            error.value = true
                        }
                        busy.value = false
                    }
                },
                enabled = !state.syncing
            ) { AddressBookScreenSingletons.retryIconWithLabel() }
        }
        // Cancel is shown for every pending operation, failed or waiting, and handles busy and
        // error the same way as retry.
        IconButton(
            {
                scope.launch {
                    busy.value = true
                    error.value = false
                    try {
                        onCancel(pending.operation.operationId)
                    } catch (cause: CancellationException) {
                        busy.value = false
                        throw cause
                    } catch (_: Throwable) {
                        error.value = true
                    }
                    busy.value = false
                }
            },
            enabled = !state.syncing
        ) { AddressBookScreenSingletons.closeIcon() }
    }
}
