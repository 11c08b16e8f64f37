/*
 * Renders one call-history row in a lazy list as a swipe-to-dismiss item. The swipe state drives
 * both the delete callback and the colored background with its delete icon. A tap on the row hands
 * the entry to the call-back handler. The item at the given index must be a CallLogEntry.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LazyItemScope.CallHistoryItemContent(
    items: List<Any?>,
    index: Int,
    onDeleteEntry: (String) -> Unit,
    onCallBack: (CallLogEntry) -> Unit,
) {
    // Casts without a check, so an item at this index that is not a CallLogEntry throws
    // ClassCastException.
    val entry = items[index] as CallLogEntry
    // Only an end-to-start target is accepted: the lambda first passes the entry's id to
    // onDeleteEntry and returns true, and any other target returns false.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) {
                onDeleteEntry(entry.id)
                true
            } else {
                false
            }
        },
    )
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            val bgColor by animateColorAsState(
                targetValue = when (dismissState.targetValue) {
                    // Start-to-end dismissal is off, so the target is either EndToStart, which
                    // gives the error color, or Settled, which gives no color.
                    SwipeToDismissBoxValue.EndToStart -> MaterialTheme.colorScheme.error
                    else -> Color.Transparent
                },
                label = "swipe_bg",
            )
            val iconScale by animateFloatAsState(
                targetValue = if (dismissState.targetValue == SwipeToDismissBoxValue.Settled) 0.75f else 1f,
                label = "swipe_icon_scale",
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(bgColor)
                    .padding(end = ElsalorSpacing.lg),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The icon scales from 0.75 to full size once a swipe sets EndToStart as the
                // target, and it sits at the end edge the row slides away from.
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = stringResource(R.string.call_history_delete),
                    modifier = Modifier.scale(iconScale),
                    tint = MaterialTheme.colorScheme.onError,
                )
            }
        },
        // Only swiping from end to start deletes an entry.
        enableDismissFromStartToEnd = false,
        content = {
            val clickCallBack: () -> Unit = remember(onCallBack, entry) { { onCallBack(entry) } }
            Box(
                modifier = Modifier.background(MaterialTheme.colorScheme.background),
                contentAlignment = Alignment.TopStart,
            ) {
                // clickCallBack is remembered against onCallBack and entry, so CallLogItem gets
                // the same lambda until one of them changes; the opaque background hides the swipe
                // layer under the row.
                CallLogItem(entry, clickCallBack)
            }
        },
    )
}
