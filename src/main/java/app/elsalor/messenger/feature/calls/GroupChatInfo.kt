package app.elsalor.messenger.feature.calls

/** A group chat offered as the target of a new group call. */
data class GroupChatInfo(
    val id: String,
    val name: String,
    val avatarUrl: String?,
)
