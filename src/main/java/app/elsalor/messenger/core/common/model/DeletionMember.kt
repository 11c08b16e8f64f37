package app.elsalor.messenger.core.common.model

/** A member of a group the account owns, offered as the new owner when the account is deleted. */
data class DeletionMember(
    val id: String,
    val name: String,
)
