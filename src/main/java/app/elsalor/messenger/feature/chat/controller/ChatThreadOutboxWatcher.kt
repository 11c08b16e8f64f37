/*
 * Mirrors the outbox into the controller: each emitted operation list is filtered to this thread's
 * chat and published as its outbox items.
 */
package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.data.chat.outbox.ChatOutbox

internal class ChatThreadOutboxWatcher(
    private val queue: ChatOutbox,
    private val controller: ChatThreadController,
) {
    suspend operator fun invoke() {
        queue.operations.collect { operations ->
            controller._outboxItems.value = operations.filter { it.destination.chatId == controller.threadId }
        }
    }
}
