/*
 * Defines retry and cancel icon lambdas for outbox entries. Each has a localized content
 * description and a tint read from the current MaterialTheme color scheme.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The primary tint sets retry apart from the cancel icon's muted onSurfaceVariant tint.
 */
internal val outboxRetryIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Refresh, contentDescription = stringResource(id = R.string.chat_action_retry), tint = MaterialTheme.colorScheme.primary)
}

/**
 * The tint is read from MaterialTheme when composed, so it follows the active color scheme.
 */
internal val outboxCancelIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(id = R.string.chat_outbox_cancel), tint = MaterialTheme.colorScheme.onSurfaceVariant)
}
