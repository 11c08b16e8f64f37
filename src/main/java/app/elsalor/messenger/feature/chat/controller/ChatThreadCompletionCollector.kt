/*
 * Handles each completed outbox operation for this thread: merges the returned message unless the
 * operation was an edit, refreshes scheduled messages when it had a schedule time, then reloads
 * the thread.
 */
package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.data.chat.outbox.OutboxCompletion
import app.elsalor.messenger.data.chat.outbox.OutboxKind
import app.elsalor.messenger.feature.chat.toFeatureMessage
import kotlinx.coroutines.flow.FlowCollector

internal class ChatThreadCompletionCollector(
    private val controller: ChatThreadController,
) : FlowCollector<OutboxCompletion> {
    override suspend fun emit(value: OutboxCompletion) {
        // Completions for other chats are ignored.
        if (value.operation.destination.chatId != controller.threadId) return
        if (value.operation.kind != OutboxKind.Edit) value.message?.let { controller.mergeIncomingMessages(it.toFeatureMessage()) }
        if (value.operation.scheduledAt != null) controller.refreshScheduled()
        controller.reloadAfterReconnect()
    }
}
