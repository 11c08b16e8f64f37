/*
 * Models a daily quiet-hours window as HH:mm bounds in a named time zone, checked when built and
 * tested against an instant.
 */
package app.elsalor.messenger.core.common.model

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

data class QuietHours(
    val enabled: Boolean = false,
    val from: String = "22:00",
    val until: String = "08:00",
    val timeZone: String = "UTC"
) {
    /**
     * Rejects times outside 00:00 to 23:59 and blank or overlong zones, and ZoneId.of throws for
     * unknown zone ids.
     */
    init {
        val pattern = Regex("([01]\\d|2[0-3]):[0-5]\\d")
        require(pattern.matches(from) && pattern.matches(until))
        require(timeZone.isNotBlank() && timeZone.length <= 100)
        ZoneId.of(timeZone)
    }

    fun contains(now: Instant): Boolean {
        if (!enabled) return false
        val current = now.atZone(ZoneId.of(timeZone)).toLocalTime()
        val start = LocalTime.parse(from)
        val end = LocalTime.parse(until)
        // Equal bounds cover the whole day; otherwise start is inclusive, end exclusive, and start
        // after end wraps midnight: 22:00 to 08:00 matches 23:30 and 07:59 but not 08:00.
        return start == end || if (start < end) current >= start && current < end else current >= start || current < end
    }
}
