/*
 * Compose UI for multi-selecting chat messages: a top toolbar showing the selected count against
 * MESSAGE_SELECTION_LIMIT, and a bottom bar with forward and delete buttons plus any per-message
 * failures from a batch result. Both composables hold no state of their own; the caller supplies
 * the selection, the busy flag, the permissions and the callbacks. While busy is true the
 * toolbar's close button and both action buttons are disabled.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.feature.chat.model.ChatMessage

/**
 * Toolbar row with a close button, the count text and, only while busy, a 20dp spinner after the
 * count.
 */
@Composable
fun MessageSelectionToolbar(
    count: Int,
    busy: Boolean,
    onClose: () -> Unit,
) {
    Surface {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose, enabled = !busy) {
                Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.selection_close_action))
            }
            // The string resource takes the current count and MESSAGE_SELECTION_LIMIT as its two
            // format arguments.
            Text(
                stringResource(R.string.selection_count, count, MESSAGE_SELECTION_LIMIT),
                style = MaterialTheme.typography.titleMedium,
            )
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.padding(8.dp).size(20.dp))
            }
        }
    }
}

/**
 * Action bar whose buttons share the row width equally through weight(1f); the failure list
 * appears below them.
 */
@Composable
fun MessageSelectionActions(
    messages: List<ChatMessage>,
    busy: Boolean,
    result: app.elsalor.messenger.feature.chat.MessageBatchResult?,
    canForward: Boolean,
    canDelete: Boolean,
    onForward: () -> Unit,
    onDelete: () -> Unit,
) {
    Surface(shadowElevation = 4.dp) {
        Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // Forward needs all three conditions, so an empty selection keeps it disabled even
                // when canForward is true.
                TextButton(
                    onClick = onForward,
                    modifier = Modifier.weight(1f),
                    enabled = !busy && canForward && messages.isNotEmpty(),
                ) { Text(stringResource(R.string.selection_forward)) }
                // Only the user's own messages can be deleted.
                val mine = messages.count { it.isMine }
                // The label and the enabled state both use the count of own messages: 5 selected
                // with 2 mine gives a label built from 2, and 0 mine disables the button.
                TextButton(
                    onClick = onDelete,
                    modifier = Modifier.weight(1f),
                    enabled = !busy && canDelete && mine > 0,
                ) { Text(stringResource(R.string.selection_delete_count, mine)) }
            }
            // Failures show only when a result exists and its failed list is non-empty; the list
            // is capped at 100dp high and scrolls past that.
            result?.let {
                if (it.failed.isNotEmpty()) {
                    Column(
                        modifier = Modifier.heightIn(max = 100.dp).verticalScroll(rememberScrollState()),
                    ) {
                        result.failed.forEach { failure ->
                            val text = messages.firstOrNull { it.id == failure.id }?.text?.take(50).orEmpty()
                            Text(
                                "$text: ${failure.reason}",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
