package app.elsalor.messenger.core.designsystem.component

/** One reaction chip under a bubble: the emoji, how many reacted, and who. */
data class BubbleReaction(
    val emoji: String,
    val count: Int,
    val userIds: List<String> = emptyList(),
)
