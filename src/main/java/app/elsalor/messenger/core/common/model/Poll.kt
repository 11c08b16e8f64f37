/*
 * Holds a poll's question, options, voter count, vote selections and closing and anonymity flags.
 */
package app.elsalor.messenger.core.common.model

data class Poll(
    val id: String,
    val question: String,
    val options: List<PollOption>,
    val totalVoters: Int,
    val myVotes: List<String>,
    val allowsMultiple: Boolean,
    val isAnonymous: Boolean,
    val isClosed: Boolean,
)
