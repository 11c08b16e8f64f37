package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.data.chat.outbox.ChatOutbox

/**
 * Observation loop that hands every outbox completion to the controller's
 * completion collector.
 */
internal suspend fun observeOutboxCompletions(queue: ChatOutbox, controller: ChatThreadController) {
    // Suspends while the flow emits; each completion is handled before the next is collected.
    queue.completions.collect(ChatThreadCompletionCollector(controller))
}
