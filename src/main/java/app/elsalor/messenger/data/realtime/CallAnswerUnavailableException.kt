/*
 * Carries a reason string, which is also the IllegalStateException message.
 */
package app.elsalor.messenger.data.realtime

internal class CallAnswerUnavailableException(
    val reason: String
) : IllegalStateException(reason)
