/*
 * Immutable value for one poll choice, with a count and a list of user ids that defaults to empty.
 */
package app.elsalor.messenger.core.common.model

data class PollOption(
    val id: String,
    val text: String,
    val voteCount: Int,
    val userIds: List<String> = emptyList(),
)
