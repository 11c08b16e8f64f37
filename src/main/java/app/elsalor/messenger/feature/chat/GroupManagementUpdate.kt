/*
 * Describes a partial group update; each field is nullable and defaults to null.
 */
package app.elsalor.messenger.feature.chat

data class GroupManagementUpdate(
    val name: String? = null,
    val avatar: String? = null,
    val description: String? = null,
    val username: String? = null,
    val `public`: Boolean? = null,
)
