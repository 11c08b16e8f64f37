/*
 * Renders a pending outbox as a compact, scrollable list of cards, one per queued, sending or
 * failed operation, above the chat input. Each card shows a status label, then a one-line summary
 * built from the operation's schedule time, kind, file name and text. Trailing controls depend on
 * state: a spinner while sending, a retry button when failed, and a cancel button in every case.
 * Retry and cancel report only the operation id to the caller-supplied callbacks.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.feature.chat.R
import app.elsalor.messenger.data.chat.outbox.OutboxKind
import app.elsalor.messenger.data.chat.outbox.OutboxOperation
import app.elsalor.messenger.data.chat.outbox.OutboxState

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
internal fun OutboxPanel(
    items: List<OutboxOperation>,
    retry: (String) -> Unit,
    cancel: (String) -> Unit,
) {
    // An empty outbox emits nothing at all, so the panel takes no space and adds no padding.
    if (items.isEmpty()) return
    // Height is capped at 200dp; longer lists scroll inside the panel instead of pushing the chat
    // content away.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 200.dp)
            .padding(horizontal = 8.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items.forEach { operation ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column whatever width is left after the trailing
                    // buttons, so the buttons never shrink.
                    Column(modifier = Modifier.weight(1f).padding(end = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = stringResource(
                                when (operation.state) {
                                    // Failed labels are also tinted with the error color.
                                    OutboxState.Queued -> R.string.chat_outbox_queued
                                    OutboxState.Sending -> R.string.chat_outbox_sending
                                    OutboxState.Failed -> R.string.chat_outbox_failed
                                },
                            ),
                            color = if (operation.state == OutboxState.Failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // Scheduled / edit / sticker markers, file name and text.
                        val meta = buildString {
                            // scheduledAt is parsed as an ISO-8601 instant; if parsing or
                            // formatting throws, the raw string is shown unchanged.
                            operation.scheduledAt?.let { raw ->
                                val friendly = runCatching {
                                    // The SHORT localized style in the device's time zone keeps
                                    // the schedule label brief and in local time.
                                    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                                        .withZone(ZoneId.systemDefault())
                                        .format(Instant.parse(raw))
                                }.getOrDefault(raw)
                                append(stringResource(R.string.chat_outbox_schedule, friendly)).append(" · ")
                            }
                            if (operation.kind == OutboxKind.Edit) append(stringResource(R.string.chat_outbox_edit)).append(" · ")
                            if (operation.kind == OutboxKind.Sticker) append(stringResource(R.string.chat_outbox_sticker))
                            operation.fileName?.let { append(it).append(" · ") }
                            // The message text always comes last and may be empty, leaving the
                            // preceding markers on their own.
                            append(operation.text)
                        }
                        Text(
                            text = meta,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Queued operations get neither spinner nor retry, only the cancel button.
                    if (operation.state == OutboxState.Sending) {
                        CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp), strokeWidth = 2.dp)
                    } else if (operation.state == OutboxState.Failed) {
                        // Keyed on retry and operation, the click lambda is rebuilt only when
                        // either changes, which keeps IconButton's arguments stable across
                        // recompositions.
                        val retryAction = remember(retry, operation) { { retry(operation.id) } }
                        IconButton(retryAction, content = outboxRetryIcon)
                    }
                    // Cancel is offered in every state, including while sending.
                    val cancelAction = remember(cancel, operation) { { cancel(operation.id) } }
                    IconButton(cancelAction, content = outboxCancelIcon)
                }
            }
        }
    }
}
