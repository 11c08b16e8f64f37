package app.elsalor.messenger.feature.chat.model

import app.elsalor.messenger.core.common.model.ChatServiceEvent
import app.elsalor.messenger.core.common.model.WallpaperChange

/**
 * List item rendered by the UI. Date dividers are derived from item timestamps.
 */
sealed class ChatListItem {
    /**
     * Row identity; the type prefix stops a message, event or wallpaper change with the same id or
     * revision from clashing.
     */
    abstract val key: String

    data class DateDivider(
        val dateLabel: String,
        val dayEpochMs: Long
    ) : ChatListItem() {
        /**
         * Unique per day, because the builder emits at most one divider per local day.
         */
        override val key: String
            get() = "div-$dayEpochMs"
    }

    data class Message(val message: ChatMessage) : ChatListItem() {
        override val key: String
            get() = "msg-${message.id}"
    }

    /** Marks a wallpaper change for the chat. */
    data class WallpaperChanged(val change: WallpaperChange) : ChatListItem() {
        override val key: String
            get() = "wallpaper-${change.revision}"
    }

    /** Service event shown among the chat rows. */
    data class ServiceEvent(val event: ChatServiceEvent) : ChatListItem() {
        override val key: String
            get() = "event-${event.id}"
    }
}
