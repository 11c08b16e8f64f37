/*
 * Lists the three states an outbox operation can be in.
 */
package app.elsalor.messenger.data.chat.outbox

enum class OutboxState {
    Queued,
    Sending,
    Failed,
}
