/*
 * Flattens messages, wallpaper changes and service events into one timestamp-ordered row list and
 * inserts a DateDivider wherever the local calendar day, in the given zone, changes. Wallpaper
 * changes and events are deduplicated and pre-sorted, then everything is tagged with its timestamp
 * and merged with a stable sort. A single pass then emits each day's divider before that day's
 * first row.
 */
@file:JvmName("ChatListItemKt")

package app.elsalor.messenger.feature.chat.model

import app.elsalor.messenger.core.common.model.ChatServiceEvent
import app.elsalor.messenger.core.common.model.WallpaperChange
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Builds chat rows from messages, wallpaper changes and service events ordered by timestamp,
 * inserting date separators before every new local-calendar day.
 */
fun List<ChatMessage>.toChatListItems(
    locale: Locale = Locale.getDefault(),
    zone: ZoneId = ZoneId.systemDefault(),
    today: LocalDate = LocalDate.now(zone),
    wallpaperChanges: List<WallpaperChange> = emptyList(),
    serviceEvents: List<ChatServiceEvent> = emptyList()
): List<ChatListItem> {
    if (isEmpty() && wallpaperChanges.isEmpty() && serviceEvents.isEmpty()) return emptyList()

    val labelFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy", locale)
    val out = ArrayList<ChatListItem>(size + 4)

    // sortedBy is stable, so on equal timestamps messages keep their input order and come before
    // wallpaper changes, which come before service events.
    val sources = buildList {
        this@toChatListItems.forEach { message ->
            add(message.timestamp to ChatListItem.Message(message))
        }
        wallpaperChanges
            // Drop duplicate revisions; equal timestamps are ordered by revision.
            .distinctBy { it.revision }
            .sortedWith(compareBy(WallpaperChange::timestamp, WallpaperChange::revision))
            .forEach { change -> add(change.timestamp to ChatListItem.WallpaperChanged(change)) }
        serviceEvents
            .distinctBy { it.id }
            .sortedWith(compareBy(ChatServiceEvent::timestamp, ChatServiceEvent::id))
            .forEach { event -> add(event.timestamp to ChatListItem.ServiceEvent(event)) }
    }.sortedBy { it.first }

    // Starts as null so the first row always gets a divider.
    var previousDate: LocalDate? = null
    sources.forEach { (timestamp, item) ->
        val messageDate = Instant.ofEpochMilli(timestamp)
            .atZone(zone)
            .toLocalDate()

        if (messageDate != previousDate) {
            // Local midnight of that day, which gives each divider a key that is unique per day.
            val dayEpochMs = messageDate
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli()

            val label = when (messageDate) {
                // Only Russian gets localized Today and Yesterday labels; other languages fall
                // back to English, while older dates use the locale-aware formatter.
                today -> if (locale.language == "ru") "Сегодня" else "Today"
                today.minusDays(1) -> if (locale.language == "ru") "Вчера" else "Yesterday"
                else -> labelFormatter.format(messageDate)
            }

            out.add(
                ChatListItem.DateDivider(
                    dateLabel = label,
                    dayEpochMs = dayEpochMs
                )
            )
            previousDate = messageDate
        }

        out.add(item)
    }

    return out
}
