/*
 * Marks visible messages as read in batches. Each pass takes up to 200 ids not yet in the
 * controller's acknowledged set, waits 350 ms, sends them to the repository, records them and
 * reports the result through onReadConfirmed, repeating until none remain.
 */
package app.elsalor.messenger.feature.chat.controller

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal class ChatThreadAcknowledger(
    private val controller: ChatThreadController,
) {
    suspend operator fun invoke(visibleIds: List<String>) {
        while (true) {
            // With 450 pending ids, successive passes send 200, 200, then 50.
            val missing = visibleIds.filter { it !in controller.acknowledgedVisible }.take(200)
            if (missing.isEmpty()) return
            delay(350L)
            try {
                val updated = controller.repository.readVisibleMessages(controller.threadId, missing) ?: return
                coroutineContext.ensureActive()
                controller.acknowledgedVisible += missing
                // Keep the acknowledged set bounded by dropping the oldest entries.
                while (controller.acknowledgedVisible.size > 600) controller.acknowledgedVisible.remove(controller.acknowledgedVisible.first())
                controller.onReadConfirmed?.invoke(controller.threadId, updated)
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                // Failed ids stay unrecorded, so the next pass sends them again.
                delay(2_000L)
            }
        }
    }
}
