/*
 * Builds a suspending block that passes the Uri to storage, keyed by the operation's id, and
 * returns file info or null.
 */
package app.elsalor.messenger.data.chat.outbox

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal fun ChatOutbox.chatOutboxImportFile(
	operation: OutboxOperation,
	uri: Uri
): suspend CoroutineScope.() -> OutboxFileInfo? = {
	storage.importFile(operation.id, uri)
}
