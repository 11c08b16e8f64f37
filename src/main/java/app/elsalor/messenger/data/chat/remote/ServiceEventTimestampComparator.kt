/*
 * Orders service events by ascending timestamp alone; it fits as the thenBy comparator of the id
 * tiebreaker.
 */
package app.elsalor.messenger.data.chat.remote

import app.elsalor.messenger.core.common.model.ChatServiceEvent
import kotlin.comparisons.compareValues

class ServiceEventTimestampComparator : Comparator<ChatServiceEvent> {
    override fun compare(a: ChatServiceEvent, b: ChatServiceEvent): Int =
        compareValues(a.timestamp, b.timestamp)
}
