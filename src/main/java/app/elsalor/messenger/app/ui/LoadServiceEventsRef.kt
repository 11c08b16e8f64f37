/*
 * Suspending callable that passes a since/until millisecond range to the controller's
 * loadServiceEvents and returns its ChatServiceEvent list as is.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChatServiceEvent
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class LoadServiceEventsRef(
    private val controller: ChatThreadController,
) {
    suspend operator fun invoke(sinceMs: Long, untilMs: Long): List<ChatServiceEvent> =
        controller.loadServiceEvents(sinceMs, untilMs)
}
