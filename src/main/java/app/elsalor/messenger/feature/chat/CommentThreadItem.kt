/*
 * Flattens a comment thread into rows of day separators and comments, each with a string key.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.core.common.model.ChannelComment

internal sealed interface CommentThreadItem {
    val key: String
    data class DaySeparator(val label: String) : CommentThreadItem {
        /**
         * The "day:" prefix sets separator keys apart from plain comment ids; two separators with
         * the same label get the same key.
         */
        override val key: String = "day:$label"
    }
    data class Entry(val comment: ChannelComment) : CommentThreadItem {
        override val key: String = comment.id
    }
}
