/*
 * Record of a person with id, username, name and optional avatar URL.
 */
package app.elsalor.messenger.core.common.model

data class AccountPerson(
    val id: String,
    val username: String,
    val name: String,
    val avatarUrl: String?,
)
