/*
 * Converts call log entries to and from JSONObject records and formats call durations and row
 * timestamps for display. toJson writes absent optional strings as empty strings and
 * toCallLogEntry reads empty strings back as null, so an entry round-trips; enums are stored by
 * constant name.
 */
@file:JvmName("CallHistoryStoreKt")

package app.elsalor.messenger.feature.calls

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONObject

internal fun CallLogEntry.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("remoteUserId", remoteUserId)
    .put("name", name)
    .put("callType", callType.name)
    .put("direction", direction.name)
    .put("timestamp", timestamp)
    .put("durationLabel", durationLabel ?: "")
    .put("missed", missed)
    .put("avatarUrl", avatarUrl ?: "")
    .put("outcome", outcome ?: "")
    .put("answeredElsewhere", answeredElsewhere)

internal fun JSONObject.toCallLogEntry(): CallLogEntry = CallLogEntry(
    id = getString("id"),
    remoteUserId = optString("remoteUserId").ifEmpty { getString("id") },
    name = getString("name"),
    callType = CallLogType.valueOf(getString("callType")),
    direction = CallLogDirection.valueOf(getString("direction")),
    timestamp = getString("timestamp"),
    durationLabel = optString("durationLabel").takeIf { it.isNotEmpty() },
    missed = optBoolean("missed", false),
    avatarUrl = optString("avatarUrl").takeIf { it.isNotEmpty() },
    outcome = optString("outcome").takeIf { it.isNotEmpty() },
    answeredElsewhere = optBoolean("answeredElsewhere", false),
)

fun formatCallDuration(durationMs: Long): String {
    // Integer division drops the sub-second remainder and negative input clamps to zero; 3725000
    // ms gives 3725 s, printed below as 1:02:05, while 65000 ms prints 1:05.
    val totalSeconds = (durationMs / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%d:%02d".format(minutes, seconds)
    }
}

/**
 * Call row timestamp: clock time for today, the yesterday template for yesterday,
 * weekday and time within the last week, then the date.
 */
fun formatCallTimestamp(
    epochMs: Long,
    now: Long = System.currentTimeMillis(),
    locale: Locale = Locale.getDefault(),
    zone: ZoneId = ZoneId.systemDefault(),
    yesterdayTemplate: String,
): String {
    val callTime = Instant.ofEpochMilli(epochMs).atZone(zone)
    val callDate = callTime.toLocalDate()
    // Both instants become calendar dates in the same zone, so days are compared by date rather
    // than by 24-hour spans.
    val nowDate = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val time = callTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm", locale))
    return when {
        callDate == nowDate -> time
        // String.format passes the HH:mm time into the template.
        callDate == nowDate.minusDays(1) ->
            yesterdayTemplate.format(time)
        // This covers two to six days back; a call exactly seven days ago is excluded and gets a
        // date.
        callDate.isAfter(nowDate.minusDays(7)) -> {
            // The first letter is title-cased for locales whose weekday names are lowercase.
            val day = callDate.dayOfWeek.getDisplayName(TextStyle.SHORT, locale)
                .replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }
            "$day $time"
        }
        callDate.year == nowDate.year ->
            callDate.format(DateTimeFormatter.ofPattern("d MMM", locale))
        else ->
            callDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy", locale))
    }
}
