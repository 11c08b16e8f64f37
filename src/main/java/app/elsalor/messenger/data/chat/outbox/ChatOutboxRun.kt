package app.elsalor.messenger.data.chat.outbox

// Runs the given action and always reports success.
internal fun chatOutboxRun(): suspend (() -> Unit) -> Boolean = { action ->
	action()
	true
}
