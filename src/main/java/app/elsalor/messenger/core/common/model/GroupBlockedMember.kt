/*
 * Holds one member blocked from a group; blockedAt falls back to the epoch when omitted.
 */
package app.elsalor.messenger.core.common.model

import java.time.Instant

data class GroupBlockedMember(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
    val blockedAt: Instant = Instant.EPOCH,
    val reason: String? = null,
)
