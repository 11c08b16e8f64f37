/*
 * One user search hit; only avatarUrl may be null.
 */
package app.elsalor.messenger.core.common.model

data class UserSearchResult(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
)
