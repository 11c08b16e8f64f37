package app.elsalor.messenger.data.chat.outbox

// True once the operation is no longer queued or has failed.
internal fun chatOutboxAwaitAttempt(id: String): suspend (List<OutboxOperation>) -> Boolean = { operations ->
	operations.none { it.id == id } || operations.any { it.id == id && it.state == OutboxState.Failed }
}
