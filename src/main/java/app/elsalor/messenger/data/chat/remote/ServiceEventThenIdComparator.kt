/*
 * Orders service events by the supplied comparator and breaks its ties by id, so events with equal
 * primary keys still get a fixed order.
 */
package app.elsalor.messenger.data.chat.remote

import app.elsalor.messenger.core.common.model.ChatServiceEvent
import kotlin.comparisons.compareValues

class ServiceEventThenIdComparator(
    private val thenBy: Comparator<ChatServiceEvent>,
) : Comparator<ChatServiceEvent> {
    override fun compare(a: ChatServiceEvent, b: ChatServiceEvent): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.id, b.id)
    }
}
