/*
 * Enumerates the four actions a pending call request can carry.
 */
package app.elsalor.messenger.feature.calls

enum class PendingCallActionKind {
    Open,
    Answer,
    Reject,
    End,
}
