/*
 * Immutable value for one public chat search hit; only avatarUrl and description may be null, and
 * every field must be supplied.
 */
package app.elsalor.messenger.core.common.model

data class PublicChatSearchResult(
    val id: String,
    val username: String,
    val name: String,
    val avatarUrl: String?,
    val description: String?,
    val membersCount: Int,
    val isChannel: Boolean,
    val isMember: Boolean,
)
