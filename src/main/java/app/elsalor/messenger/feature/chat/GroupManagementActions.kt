/*
 * Bundles group and channel management operations as suspend function values, letting a caller run
 * member, information, permission, reaction and upload work without knowing what performs it.
 */
package app.elsalor.messenger.feature.chat

import android.net.Uri
import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.model.ChannelStats
import app.elsalor.messenger.core.common.model.GroupInviteLink
import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.GroupPermissions

/**
 * The last six operations are nullable and default to null, so callers must check each one before
 * use; upload receives a Uri and a Float progress callback and returns a nullable String.
 */
data class GroupManagementActions(
    val members: suspend () -> List<GroupMember>,
    val updateInfo: suspend (GroupManagementUpdate) -> Unit,
    val upload: suspend (Uri, (Float) -> Unit) -> String?,
    val permissions: suspend () -> GroupPermissions,
    val updatePermissions: suspend (GroupPermissions) -> Unit,
    val reactions: suspend () -> List<String>,
    val updateReactions: suspend (List<String>) -> List<String>,
    val comments: (suspend () -> ChannelCommentSettings)? = null,
    val updateComments: (suspend (ChannelCommentSettings) -> ChannelCommentSettings)? = null,
    val stats: (suspend () -> ChannelStats)? = null,
    val setTtl: (suspend (Int?) -> Unit)? = null,
    val invite: (suspend () -> GroupInviteLink?)? = null,
    val getInvite: (suspend () -> GroupInviteLink?)? = null,
)
