/*
 * Carries one remote user search hit; only avatarUrl may be null.
 */
package app.elsalor.messenger.data.chat.model

data class RemoteUserSearchResult(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String?
)
