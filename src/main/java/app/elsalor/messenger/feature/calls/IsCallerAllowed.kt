package app.elsalor.messenger.feature.calls

/**
 * The same policy check as isIncomingCallAllowed, taking the caller ID directly.
 */
internal suspend fun CallController.isCallerAllowed(caller: String) = incomingCallAllowed(caller)
