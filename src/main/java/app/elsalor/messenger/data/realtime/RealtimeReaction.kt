/*
 * Groups one emoji reaction with its count and the reacting user ids.
 */
package app.elsalor.messenger.data.realtime

data class RealtimeReaction(
    val emoji: String,
    val count: Int,
    val userIds: List<String>,
)
