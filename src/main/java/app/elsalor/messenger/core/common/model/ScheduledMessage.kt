/*
 * Immutable value for a scheduled message; scheduledAt is held as a String, and isMedia defaults
 * to false.
 */
package app.elsalor.messenger.core.common.model

data class ScheduledMessage(
    val id: String,
    val scheduledAt: String,
    val preview: String,
    val isMedia: Boolean = false,
)
