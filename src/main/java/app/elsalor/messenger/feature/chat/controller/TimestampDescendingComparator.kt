/*
 * Orders chat messages newest first by comparing b's timestamp to a's; equal timestamps give 0.
 */
package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.feature.chat.model.ChatMessage

private class TimestampDescendingComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = b.timestamp.compareTo(a.timestamp)
}
