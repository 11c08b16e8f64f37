/*
 * Pairs a call identifier with the kind of action to apply to that call.
 */
package app.elsalor.messenger.feature.calls

data class PendingCallAction(
    val callId: String,
    val action: PendingCallActionKind,
)
