/*
 * Describes one group member; presence and mute details default to absent.
 */
package app.elsalor.messenger.core.common.model

import java.time.Instant

data class GroupMember(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
    val isAdmin: Boolean,
    val joinedAt: Instant = Instant.EPOCH,
    val role: MemberRole = if (isAdmin) MemberRole.Admin else MemberRole.Member,
    val isOnline: Boolean = false,
    val lastSeenAtIso: String? = null,
    val mutedUntil: Instant? = null,
) {
    /**
     * True when either isAdmin is set or the role grants admin rights.
     */
    val hasAdminRights: Boolean
        get() = isAdmin || role.hasAdminRights
}
