/*
 * Shows a direct or group call screen in compact form inside a CallSheet. The sheet and the screen
 * share onDismiss, and onRestore is passed through unchanged.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun DirectCallCompactMenu(controller: CallController, onDismiss: () -> Unit, onRestore: () -> Unit) {
    CallSheet(onDismiss) { CallScreenHost(controller, onDismiss, Modifier.fillMaxWidth(), compact = true, onRestore = onRestore) }
}

@Composable
internal fun GroupCallCompactMenu(controller: GroupCallController, title: String, onDismiss: () -> Unit, onRestore: () -> Unit) {
    CallSheet(onDismiss) { GroupCallScreen(controller, title, onDismiss, Modifier.fillMaxWidth(), compact = true, onRestore = onRestore) }
}
