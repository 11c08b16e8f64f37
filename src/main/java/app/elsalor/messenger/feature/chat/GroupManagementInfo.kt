/*
 * Holds a group's displayed settings; every field except name has a default.
 */
package app.elsalor.messenger.feature.chat

data class GroupManagementInfo(
    val name: String,
    val description: String = "",
    val avatar: String = "",
    val username: String = "",
    val `public`: Boolean = false,
    val ttl: Int? = null,
)
