package app.elsalor.messenger.data.chat.outbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Suspends until the next signal is emitted.
internal fun ChatOutbox.chatOutboxAwaitSignal(): suspend CoroutineScope.() -> Unit = {
	signal.first()
}
