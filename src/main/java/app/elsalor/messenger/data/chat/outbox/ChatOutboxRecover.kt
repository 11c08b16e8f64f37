package app.elsalor.messenger.data.chat.outbox

import kotlinx.coroutines.CoroutineScope

/**
 * Builds a suspending block returning the operations read back from outbox storage.
 */
internal fun ChatOutbox.chatOutboxRecover(): suspend CoroutineScope.() -> List<OutboxOperation> = {
	storage.read()
}
