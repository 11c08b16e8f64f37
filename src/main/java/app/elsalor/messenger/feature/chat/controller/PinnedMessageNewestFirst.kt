/*
 * Sorts chat messages by descending timestamp, so the newest comes first.
 */
package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.feature.chat.model.ChatMessage

class PinnedMessageNewestFirst : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        // Passing b before a reverses the order: timestamps 5 and 9 sort as 9, 5.
        return compareValues(b.timestamp, a.timestamp)
    }
}
