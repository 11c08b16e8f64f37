/*
 * Holds the Compose-observable state behind a group or channel management screen: server-confirmed
 * info and settings, editable copies of them, the current page, busy flags and the last error.
 * Entering a page goes through open, which first refreshes the member list through checkRole to
 * decide admin and owner rights, then fetches that page's data. save validates the draft,
 * re-checks the role, sends only the current page's change and, on success, returns to the
 * overview. A generation counter lets only the latest load write its results. The saver flattens
 * everything into a fixed-order list of strings that restore reads back by index.
 */
package app.elsalor.messenger.feature.chat

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.model.ChannelStats
import app.elsalor.messenger.core.common.model.GroupInviteLink
import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.model.MemberRole
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * userId is matched against member ids to find the caller's role; channel makes the Access and
 * Danger pages and invites require the owner role.
 */
internal class GroupManagementState(
    val userId: String,
    val channel: Boolean,
    initial: GroupManagementInfo,
) {
    // Bumped on every load so that results of older, still running loads are ignored.
    private var generation = 0
    /**
     * info is the last server-confirmed state and draft is the user's edited copy; dirty and
     * acceptServerInfo compare the two field by field.
     */
    var info by mutableStateOf(initial)
        private set
    var draft by mutableStateOf(initial)
    var page by mutableStateOf(GroupManagementPage.Overview)
        private set
    var members by mutableStateOf(emptyList<GroupMember>())
        private set
    var roleLoaded by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    var saving by mutableStateOf(false)
        private set
    var problem by mutableStateOf<GroupManagementProblem?>(null)
        private set
    var errorDetail by mutableStateOf<String?>(null)
        private set
    /**
     * Each saved* field pairs with an editable field below it; discardChanges copies saved back
     * into editable, and a successful save copies the other way.
     */
    var savedPermissions by mutableStateOf(GroupPermissions())
        private set
    var permissions by mutableStateOf(GroupPermissions())
    var savedReactions by mutableStateOf(emptyList<String>())
        private set
    var reactions by mutableStateOf(emptyList<String>())
    var savedComments by mutableStateOf<ChannelCommentSettings?>(null)
        private set
    var comments by mutableStateOf<ChannelCommentSettings?>(null)
    var stats by mutableStateOf<ChannelStats?>(null)
        private set
    var avatarUri by mutableStateOf<String?>(null)
    var uploadedAvatar by mutableStateOf<String?>(null)
    var uploadProgress by mutableFloatStateOf(0f)
    var invite by mutableStateOf<GroupInviteLink?>(null)
        private set
    val member get() = members.firstOrNull { it.id == userId }
    /**
     * Stays false until checkRole has stored a member list, so a restored or fresh state grants no
     * rights before the first role check.
     */
    val admin get() = roleLoaded && member?.hasAdminRights == true
    val owner get() = roleLoaded && member?.role == MemberRole.Owner
    val form get() = page in setOf(
        GroupManagementPage.Information,
        GroupManagementPage.Access,
        GroupManagementPage.Permissions,
        GroupManagementPage.Reactions,
        GroupManagementPage.Comments,
        GroupManagementPage.History,
    )

    /**
     * Only the current page's fields count. Reactions compare as sets, so reordering ["a","b"] to
     * ["b","a"] is not a change, and any picked but unsaved avatarUri makes Information dirty even
     * if the draft fields match.
     */
    val dirty
        get() = when (page) {
            GroupManagementPage.Information -> draft.name != info.name ||
                draft.description != info.description ||
                draft.avatar != info.avatar || avatarUri != null
            GroupManagementPage.Access -> draft.public != info.public ||
                draft.username != info.username
            GroupManagementPage.Permissions -> permissions != savedPermissions
            GroupManagementPage.Reactions -> reactions.toSet() != savedReactions.toSet()
            GroupManagementPage.Comments -> comments != savedComments
            GroupManagementPage.History -> draft.ttl != info.ttl
            else -> false
        }

    /**
     * For example, a channel admin who is not the owner can edit most pages but not Access, and
     * Comments also needs canManage from the loaded settings.
     */
    val editable
        get() = admin && (!channel || page != GroupManagementPage.Access || owner) &&
            (page != GroupManagementPage.Comments || comments?.canManage == true)

    /**
     * Bumping generation makes any load still in flight drop its results, so loading can be
     * cleared here without waiting for it.
     */
    fun discard() {
        generation++
        page = GroupManagementPage.Overview
        discardChanges()
        loading = false
    }

    /**
     * Ignored while saving so a page switch cannot throw away edits mid-save; discard bumps
     * generation once and the load below takes a further number as its own id.
     */
    suspend fun open(next: GroupManagementPage, actions: GroupManagementActions) {
        if (saving) return
        discard()
        page = next
        // Cleared first so a link from an earlier visit is never shown while the new one loads.
        if (next == GroupManagementPage.Access) invite = null
        val id = ++generation
        loading = true
        try {
            // For channels the owner role is needed on Access and Danger; for other pages and for
            // groups being admin is enough.
            checkRole(actions, channel && (
                next == GroupManagementPage.Access || next == GroupManagementPage.Danger
            ))
            when (next) {
                GroupManagementPage.Access -> actions.getInvite?.invoke().let { value ->
                    currentCoroutineContext().ensureActive()
                    if (id == generation) invite = value
                }
                GroupManagementPage.Permissions -> actions.permissions().let { value ->
                    currentCoroutineContext().ensureActive()
                    if (id == generation) {
                        savedPermissions = value
                        permissions = value
                    }
                }
                GroupManagementPage.Reactions -> actions.reactions().distinct().let { value ->
                    currentCoroutineContext().ensureActive()
                    if (id == generation) {
                        savedReactions = value
                        reactions = value
                    }
                }
                // A missing comments action throws IllegalStateException, which the catch records
                // as a Load problem.
                GroupManagementPage.Comments -> checkNotNull(actions.comments) { "Unavailable" }.invoke().let { value ->
                    currentCoroutineContext().ensureActive()
                    if (id == generation) {
                        savedComments = value
                        comments = value
                        // The settings are stored first so the page can show them, then the access
                        // exception turns the page read-only with an Access problem.
                        if (!value.canManage) throw GroupManagementAccessException()
                    }
                }
                GroupManagementPage.Statistics -> checkNotNull(actions.stats) { "Unavailable" }.invoke().let { value ->
                    currentCoroutineContext().ensureActive()
                    if (id == generation) stats = value
                }
                else -> Unit
            }
        } catch (error: Exception) {
            if (id == generation) fail(GroupManagementProblem.Load, error)
            else if (error is CancellationException) throw error
        } finally {
            if (id == generation) loading = false
        }
    }

    /**
     * Reloads the role and, on Access, the invite link for the page already set, without resetting
     * the page or any drafts.
     */
    suspend fun initialize(actions: GroupManagementActions) {
        val id = ++generation
        loading = true
        clearError()
        try {
            checkRole(actions, channel && page == GroupManagementPage.Access)
            if (page == GroupManagementPage.Access) {
                invite = null
                val value = actions.getInvite?.invoke()
                currentCoroutineContext().ensureActive()
                if (id == generation) invite = value
            }
        } catch (error: Exception) {
            if (id == generation) fail(GroupManagementProblem.Load, error)
            else if (error is CancellationException) throw error
        } finally {
            if (id == generation) loading = false
        }
    }

    /**
     * Leaves page and generation alone, so unlike discard it does not cancel a running load.
     */
    fun discardChanges() {
        draft = info
        permissions = savedPermissions
        reactions = savedReactions
        comments = savedComments
        avatarUri = null
        uploadedAvatar = null
        clearError()
    }

    /**
     * Three-way merge: a field the user has edited keeps the draft value, an untouched one takes
     * the server value. For example, with info name "A", draft "B" and incoming "C" the draft
     * stays "B"; with draft "A" it becomes "C". ttl uses an explicit comparison because it is
     * nullable, so a draft cleared to null is kept rather than replaced.
     */
    fun acceptServerInfo(incoming: GroupManagementInfo) {
        val current = info
        draft = draft.copy(
            name = draft.name.takeIf { it != current.name } ?: incoming.name,
            description = draft.description.takeIf { it != current.description } ?: incoming.description,
            avatar = if (draft.avatar == current.avatar) incoming.avatar else draft.avatar,
            username = draft.username.takeIf { it != current.username } ?: incoming.username,
            public = draft.public.takeIf { it != current.public } ?: incoming.public,
            ttl = if (draft.ttl == current.ttl) incoming.ttl else draft.ttl,
        )
        info = incoming
    }

    /**
     * Clearing uploadedAvatar forces the newly picked file to be uploaded again on the next save.
     */
    fun selectAvatar(uri: String?) { avatarUri = uri; uploadedAvatar = null }
    /**
     * An empty avatar string means removal; it makes the page dirty only when info has an avatar.
     */
    fun removeAvatar() { selectAvatar(null); draft = draft.copy(avatar = "") }

    suspend fun save(actions: GroupManagementActions): Boolean {
        // Refuses while busy, when nothing changed on this page, or when the page failed to load,
        // so stale or missing data is never sent.
        if (saving || loading || !dirty || problem == GroupManagementProblem.Load) return false
        clearError()
        if (page == GroupManagementPage.Information && draft.name.trim().isBlank()) {
            fail(GroupManagementProblem.Name); return false
        }
        // For example " @My_Group " becomes "my_group"; the 3 to 32 character pattern is checked
        // only when the group is public.
        val username = draft.username.trim().removePrefix("@").lowercase(Locale.ROOT)
        if (page == GroupManagementPage.Access && draft.public && !Regex("[a-z0-9_]{3,32}").matches(username)) {
            fail(GroupManagementProblem.Username); return false
        }
        saving = true
        try {
            checkRole(
                actions,
                channel && page == GroupManagementPage.Access,
            )
            // Checked after checkRole so it uses the freshly loaded member list.
            if (!editable) throw GroupManagementAccessException()
            when (page) {
                GroupManagementPage.Information -> {
                    // Skips the upload when an earlier attempt already uploaded this file, so
                    // retrying after a failed update does not upload it twice.
                    avatarUri?.takeIf { uploadedAvatar == null }?.let { value ->
                        uploadedAvatar = actions.upload(Uri.parse(value)) { uploadProgress = it }
                        currentCoroutineContext().ensureActive()
                    }
                    val avatar = uploadedAvatar ?: draft.avatar
                    // Unchanged fields are sent as null; the description is trimmed and cut to 500
                    // characters before the comparison.
                    val update = GroupManagementUpdate(
                        name = draft.name.trim().takeIf { it != info.name },
                        description = draft.description.trim().take(500)
                            .takeIf { it != info.description },
                        avatar = avatar.takeIf { it != info.avatar },
                    )
                    actions.updateInfo(update)
                    currentCoroutineContext().ensureActive()
                    // The null fields of the update fall back to the current info, so only sent
                    // values change.
                    info = info.copy(
                        name = update.name ?: info.name,
                        description = update.description ?: info.description,
                        avatar = update.avatar ?: info.avatar,
                    )
                }
                GroupManagementPage.Access -> {
                    // Making the group private sends and stores an empty username.
                    val value = if (draft.public) username else ""
                    actions.updateInfo(
                        GroupManagementUpdate(username = value, public = draft.public),
                    )
                    currentCoroutineContext().ensureActive()
                    info = info.copy(username = value, public = draft.public)
                }
                GroupManagementPage.Permissions -> {
                    actions.updatePermissions(permissions)
                    currentCoroutineContext().ensureActive()
                    savedPermissions = permissions
                }
                GroupManagementPage.Reactions -> {
                    // The returned list, not the local one, becomes the saved state.
                    val value = actions.updateReactions(reactions.distinct())
                    currentCoroutineContext().ensureActive()
                    savedReactions = value
                }
                GroupManagementPage.Comments -> {
                    val updateComments = checkNotNull(actions.updateComments) { "Unavailable" }
                    val value = updateComments(checkNotNull(comments) { "Unavailable" })
                    currentCoroutineContext().ensureActive()
                    savedComments = value
                }
                GroupManagementPage.History -> {
                    val setTtl = checkNotNull(actions.setTtl) { "Unavailable" }
                    setTtl(draft.ttl)
                    currentCoroutineContext().ensureActive()
                    info = info.copy(ttl = draft.ttl)
                }
                else -> return false
            }
            // Returns to the overview and, since saved values now match, resets the editable
            // copies to them.
            discard()
            return true
        } catch (error: Exception) {
            // Every failure, including the access exception and the Unavailable checks, goes
            // through fail, which rethrows cancellations.
            fail(GroupManagementProblem.Save, error); return false
        } finally { saving = false }
    }

    /**
     * Reuses the saving flag as a busy guard, so save and createInvite never run together;
     * channels need the owner role.
     */
    suspend fun createInvite(actions: GroupManagementActions): GroupInviteLink? {
        if (saving || loading) return null
        saving = true
        clearError()
        return try {
            checkRole(actions, channel)
            val value = checkNotNull(actions.invite) { "Unavailable" }.invoke()
            currentCoroutineContext().ensureActive()
            invite = value
            value
        } catch (error: Exception) {
            fail(GroupManagementProblem.Save, error)
            null
        } finally { saving = false }
    }

    /**
     * Works only for channels and always requires the owner; the caller supplies the actual delete
     * as operation.
     */
    suspend fun delete(
        actions: GroupManagementActions,
        operation: suspend () -> Unit,
    ): Boolean {
        if (saving || !channel) return false
        saving = true
        clearError()
        try {
            checkRole(actions, true)
            operation()
            currentCoroutineContext().ensureActive()
            return true
        } catch (error: Exception) {
            fail(GroupManagementProblem.Save, error)
            return false
        } finally { saving = false }
    }

    /**
     * Replaces members and sets roleLoaded before checking, so admin and owner reflect the new
     * list even when this throws. The condition reads as not admin, or owner required and not
     * owner.
     */
    suspend fun checkRole(
        actions: GroupManagementActions,
        ownerRequired: Boolean = false,
    ) {
        val members = actions.members()
        currentCoroutineContext().ensureActive()
        this.members = members
        roleLoaded = true
        if (!admin || ownerRequired && !owner) throw GroupManagementAccessException()
    }

    private fun clearError() { problem = null; errorDetail = null }

    /**
     * Access exceptions become the Access problem with no detail; any other error keeps the given
     * kind and its message.
     */
    private fun fail(kind: GroupManagementProblem, error: Throwable? = null) {
        if (error is CancellationException) throw error
        problem = if (error is GroupManagementAccessException) {
            GroupManagementProblem.Access
        } else {
            kind
        }
        errorDetail = if (error is GroupManagementAccessException) null else error?.message
    }

    companion object {
        /**
         * Layout by index: 0 page, 1 to 6 info, 7 to 12 draft, 13 to 15 and 16 to 18 permissions,
         * 19 and 20 reactions, 21 and 22 comments, 23 and 24 avatar fields. members, roleLoaded,
         * invite, stats and the busy flags are not saved, so rights stay false until a role check
         * runs after restore. Every entry is a String, which the restore cast relies on.
         */
        fun saver(userId: String, channel: Boolean): Saver<GroupManagementState, Any> = listSaver<GroupManagementState, Any>(
            save = {
                listOf(
                    it.page.name,
                    *infoFields(it.info).toTypedArray(),
                    *infoFields(it.draft).toTypedArray(),
                    *permissionFields(it.savedPermissions).toTypedArray(),
                    *permissionFields(it.permissions).toTypedArray(),
                    it.savedReactions.joinToString(","),
                    it.reactions.joinToString(","),
                    commentFields(it.savedComments),
                    commentFields(it.comments),
                    it.avatarUri.orEmpty(),
                    it.uploadedAvatar.orEmpty(),
                )
            },
            restore = { values ->
                GroupManagementState(userId, channel, infoFromFields(values as List<String>, 1))
                    .apply {
                        page = GroupManagementPage.valueOf(values[0] as String)
                        draft = infoFromFields(values, 7)
                        savedPermissions = permissionsFromFields(values, 13)
                        permissions = permissionsFromFields(values, 16)
                        // Splitting an empty string gives [""], so the filter is needed for an
                        // empty list to restore as empty.
                        savedReactions = (values[19] as String).split(',').filter { it.isNotEmpty() }
                        reactions = (values[20] as String).split(',').filter { it.isNotEmpty() }
                        savedComments = commentsFromString(values[21] as String)
                        comments = commentsFromString(values[22] as String)
                        avatarUri = (values[23] as String).ifEmpty { null }
                        uploadedAvatar = (values[24] as String).ifEmpty { null }
                    }
            },
        )

        /**
         * A null ttl is written as "0" and infoFromFields turns values of 0 or less back into
         * null, so 0 and null restore the same.
         */
        private fun infoFields(value: GroupManagementInfo) = listOf(
            value.name,
            value.description,
            value.avatar,
            value.username,
            value.public.toString(),
            (value.ttl ?: 0).toString(),
        )

        private fun permissionFields(value: GroupPermissions) = listOf(
            value.canWrite.toString(),
            value.canAddMembers.toString(),
            value.slowModeSeconds.toString(),
        )

        /**
         * Null settings become an empty string; otherwise eight booleans are joined with commas in
         * this order.
         */
        private fun commentFields(value: ChannelCommentSettings?) =
            value?.let {
                listOf(
                    it.commentsEnabled,
                    it.allowImage,
                    it.allowVideo,
                    it.allowAudio,
                    it.allowFile,
                    it.allowRoundVideo,
                    it.allowSticker,
                    it.canManage,
                ).joinToString(",")
            }.orEmpty()

        private fun infoFromFields(values: List<String>, start: Int) = GroupManagementInfo(
            name = values[start],
            description = values[start + 1],
            avatar = values[start + 2],
            username = values[start + 3],
            public = values[start + 4].toBoolean(),
            ttl = values[start + 5].toInt().takeIf { it > 0 },
        )

        private fun permissionsFromFields(values: List<String>, start: Int) = GroupPermissions(
            values[start].toBoolean(),
            values[start + 1].toBoolean(),
            values[start + 2].toInt(),
        )

        /**
         * Reads the eight saved booleans back in the same order; the constructor's other positions
         * get fixed values (true before canManage, then false, false, null, null) instead of
         * restored ones.
         */
        private fun commentsFromString(value: String) =
            value.takeIf { it.isNotEmpty() }?.split(',')?.map { it.toBoolean() }
                ?.let {
                    ChannelCommentSettings(
                        it[0], it[1], it[2], it[3], it[4], it[5], it[6], true, it[7], false, false, null, null,
                    )
                }
    }
}
