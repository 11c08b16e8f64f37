package app.elsalor.messenger.data.chat.outbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs one attempt as the active job and clears the active state when it ends.
internal fun ChatOutbox.chatOutboxStartOperation(next: OutboxOperation): suspend CoroutineScope.() -> Unit = {
	activeId = next.id
	active = launch { attempt(next) }
	active?.join()
	active = null
	activeId = null
}
