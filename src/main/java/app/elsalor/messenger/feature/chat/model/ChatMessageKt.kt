/*
 * Formats a chat message's epoch-millisecond timestamp by calendar day in the system default zone:
 * time for today, a fixed word for yesterday, otherwise day and short month.
 */
@file:JvmName("ChatMessageKt")

package app.elsalor.messenger.feature.chat.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun ChatMessage.formatTime(): String {
    val zone  = ZoneId.systemDefault()
    val date  = Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)

    return when {
        date == today                     -> {
            val dt = Instant.ofEpochMilli(timestamp).atZone(zone).toLocalTime()
            "%02d:%02d".format(dt.hour, dt.minute)
        }
        // Only the previous calendar day matches, so future-dated timestamps fall through to the
        // day-month format.
        date == today.minusDays(1)        -> "Вчера"
        else                              ->
            DateTimeFormatter.ofPattern("d MMM").format(date)
    }
}
