/*
 * Turns a byte count into a short size string by dividing by 1024 up to GB, so 1536 gives "1.5
 * KB".
 */
package app.elsalor.messenger.core.common.format

import java.util.Locale

fun formatBytes(
    bytes: Long,
): String {
    // Negative counts are clamped, so they print as "0 B".
    val safeBytes = bytes.coerceAtLeast(0L).toDouble()
    val units = arrayOf("B", "KB", "MB", "GB")
    var value = safeBytes
    var unitIndex = 0

    // GB is the top unit, so 2048 GB stays "2048.0 GB".
    while (value >= 1024.0 && unitIndex < units.lastIndex) {
        value /= 1024.0
        unitIndex += 1
    }

    // Whole bytes print with no decimal.
    return if (unitIndex == 0) {
        "${value.toLong()} ${units[unitIndex]}"
    } else {
        String.format(Locale.US, "%.1f %s", value, units[unitIndex])
    }
}
