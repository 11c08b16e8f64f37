/*
 * Describes one emoji reaction, with a count and the reacting user ids.
 */
package app.elsalor.messenger.feature.chat.model

data class Reaction(
    val emoji: String,
    val count: Int,
    val userIds: List<String>
)
