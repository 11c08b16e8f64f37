package app.elsalor.messenger.feature.chat

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.GroupBlockedMember
import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.model.MemberRole
import app.elsalor.messenger.core.common.model.UserSearchResult
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatarSize
import app.elsalor.messenger.core.designsystem.component.ElsalorBottomSheet
import app.elsalor.messenger.core.designsystem.component.ElsalorOutlinedTextField
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Loads the members afresh and fails with [GroupManagementAccessException] unless [actorId] has
 * admin rights and the target (when given) is not the owner.
 */
internal suspend fun requireManager(
    getMembers: suspend () -> List<GroupMember>,
    membersState: MutableState<List<GroupMember>>,
    actorId: String?,
    targetId: String? = null,
) {
    val fresh = getMembers()
    membersState.value = fresh
    val actor = fresh.firstOrNull { it.id == actorId }
    if (actor == null || !actor.hasAdminRights) throw GroupManagementAccessException()
    if (targetId != null && fresh.firstOrNull { it.id == targetId }?.role == MemberRole.Owner) {
        throw GroupManagementAccessException()
    }
}

/** Whether [currentUserId] may add people: admins always, in groups also members when allowed. */
internal suspend fun canAddMembers(
    onGetMembers: suspend () -> List<GroupMember>,
    channel: Boolean,
    onGetPermissions: suspend () -> GroupPermissions,
    currentUserId: String?,
): Boolean {
    val actor = onGetMembers().firstOrNull { it.id == currentUserId } ?: return false
    if (actor.hasAdminRights) return true
    return !channel && onGetPermissions().canAddMembers
}

/** Fails with [GroupManagementAccessException] unless [currentUserId] may add people. */
internal suspend fun requireCanAdd(
    onGetMembers: suspend () -> List<GroupMember>,
    channel: Boolean,
    onGetPermissions: suspend () -> GroupPermissions,
    currentUserId: String?,
) {
    if (!canAddMembers(onGetMembers, channel, onGetPermissions, currentUserId)) throw GroupManagementAccessException()
}

/** Reloads the member list and whether the user may invite, showing progress and errors. */
internal fun reloadMembers(
    scope: CoroutineScope,
    onGetMembers: suspend () -> List<GroupMember>,
    isChannel: Boolean,
    onGetPermissions: suspend () -> GroupPermissions,
    context: Context,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    members: MutableState<List<GroupMember>>,
    mayInvite: MutableState<Boolean>,
    currentUserId: String?,
) {
    scope.launch {
        isLoading.value = true
        loadError.value = null
        try {
            val loaded = onGetMembers()
            members.value = loaded
            val actor = loaded.firstOrNull { it.id == currentUserId }
            mayInvite.value = actor?.hasAdminRights == true ||
                (actor != null && !isChannel && runCatching { onGetPermissions().canAddMembers }.getOrDefault(false))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError.value = e.message ?: context.getString(R.string.group_manage_load_error)
        } finally {
            isLoading.value = false
        }
    }
}

/** Reloads the list of blocked people. */
internal fun reloadBlockedMembers(
    onGetBlockedMembers: suspend () -> List<GroupBlockedMember>,
    scope: CoroutineScope,
    context: Context,
    isLoadingBlocked: MutableState<Boolean>,
    actionError: MutableState<String?>,
    blockedMembers: MutableState<List<GroupBlockedMember>>,
) {
    scope.launch {
        isLoadingBlocked.value = true
        try {
            blockedMembers.value = onGetBlockedMembers()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            actionError.value = e.message ?: context.getString(R.string.group_manage_load_error)
        } finally {
            isLoadingBlocked.value = false
        }
    }
}

/** The member-list helpers under the name the member actions call them by. */
internal object GroupMembersContent {
    suspend fun requireManager(
        getMembers: suspend () -> List<GroupMember>,
        membersState: MutableState<List<GroupMember>>,
        actorId: String?,
        targetId: String? = null,
    ) = app.elsalor.messenger.feature.chat.requireManager(getMembers, membersState, actorId, targetId)

    suspend fun requireCanAdd(
        onGetMembers: suspend () -> List<GroupMember>,
        channel: Boolean,
        onGetPermissions: suspend () -> GroupPermissions,
        currentUserId: String?,
    ) = app.elsalor.messenger.feature.chat.requireCanAdd(onGetMembers, channel, onGetPermissions, currentUserId)

    fun reloadMembers(
        scope: CoroutineScope,
        onGetMembers: suspend () -> List<GroupMember>,
        isChannel: Boolean,
        onGetPermissions: suspend () -> GroupPermissions,
        context: Context,
        isLoading: MutableState<Boolean>,
        loadError: MutableState<String?>,
        members: MutableState<List<GroupMember>>,
        mayInvite: MutableState<Boolean>,
        currentUserId: String?,
    ) = app.elsalor.messenger.feature.chat.reloadMembers(
        scope, onGetMembers, isChannel, onGetPermissions, context, isLoading, loadError, members, mayInvite, currentUserId,
    )
}

@Composable
internal fun MemberRow(
    member: GroupMember,
    isCurrentUser: Boolean,
    isChannel: Boolean,
    showKick: Boolean,
    onMoreClick: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = ElsalorSpacing.md, vertical = ElsalorSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
        ElsalorAvatar(name = member.displayName.ifBlank { member.username }, size = ElsalorAvatarSize.Medium, isOnline = member.isOnline, imageUrl = member.avatarUrl)
        Column(Modifier.weight(1f).padding(start = ElsalorSpacing.sm)) {
            Text(member.displayName.ifBlank { member.username } + if (isCurrentUser) " ·" else "", style = MaterialTheme.typography.bodyLarge)
            Text("@${member.username}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        val role = when {
            member.role == MemberRole.Owner -> stringResource(R.string.group_manage_owner)
            member.hasAdminRights -> stringResource(if (isChannel) R.string.group_manage_author else R.string.group_manage_admin)
            else -> null
        }
        role?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary) }
        if (showKick) IconButton(onClick = onMoreClick) { Icon(Icons.Default.MoreVert, stringResource(R.string.chat_action_more)) }
    }
}

/**
 * Members of a group or channel, with a tab of blocked people for managers. Managers can add
 * people, remove, mute, promote and demote members, and unblock blocked ones.
 */
@Composable
fun GroupMembersSheet(
    currentUserId: String,
    isChannel: Boolean,
    onDismiss: () -> Unit,
    onGetMembers: suspend () -> List<GroupMember>,
    onGetPermissions: suspend () -> GroupPermissions,
    onSearchUsers: suspend (String) -> List<UserSearchResult>,
    onAddMember: suspend (String) -> Unit,
    onRemoveMember: suspend (String) -> Unit,
    onSetAdmin: suspend (String, Boolean) -> Unit,
    onGetBlockedMembers: suspend () -> List<GroupBlockedMember>,
    onUnblockMember: suspend (String) -> Unit,
    onMuteMember: (suspend (String, Int) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val members = remember { mutableStateOf(emptyList<GroupMember>()) }
    val blocked = remember { mutableStateOf(emptyList<GroupBlockedMember>()) }
    val isLoading = remember { mutableStateOf(true) }
    val isLoadingBlocked = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val actionBusy = remember { mutableStateOf(false) }
    val mayInvite = remember { mutableStateOf(false) }
    val showAddMember = remember { mutableStateOf(false) }
    val addAsAuthor = remember { mutableStateOf(false) }
    val actionSheetMember = remember { mutableStateOf<GroupMember?>(null) }
    val removeCandidate = remember { mutableStateOf<GroupMember?>(null) }
    val selectedTab = remember { mutableIntStateOf(0) }
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf(emptyList<UserSearchResult>()) }

    LaunchedEffect(Unit) {
        reloadMembers(scope, onGetMembers, isChannel, onGetPermissions, context, isLoading, loadError, members, mayInvite, currentUserId)
    }
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        if (q.length < 2) { results.value = emptyList(); return@LaunchedEffect }
        delay(300)
        results.value = runCatching { onSearchUsers(q) }.getOrDefault(emptyList())
    }
    val isAdmin = members.value.firstOrNull { it.id == currentUserId }?.hasAdminRights == true

    ElsalorBottomSheet(onDismiss = onDismiss, title = stringResource(R.string.group_manage_members)) {
        if (isAdmin) {
            TabRow(selectedTabIndex = selectedTab.intValue) {
                Tab(selected = selectedTab.intValue == 0, onClick = { selectedTab.intValue = 0 }, text = { Text(stringResource(R.string.group_manage_members)) })
                Tab(
                    selected = selectedTab.intValue == 1,
                    onClick = {
                        selectedTab.intValue = 1
                        reloadBlockedMembers(onGetBlockedMembers, scope, context, isLoadingBlocked, actionError, blocked)
                    },
                    text = { Text(stringResource(R.string.group_manage_blocked)) },
                )
            }
        }
        actionError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = ElsalorSpacing.md)) }
        if (selectedTab.intValue == 0 && mayInvite.value) {
            if (showAddMember.value) {
                ElsalorOutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    label = { Text(stringResource(R.string.group_manage_ban_search)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = ElsalorSpacing.md),
                )
                if (isChannel) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = ElsalorSpacing.md)) {
                        androidx.compose.material3.Checkbox(checked = addAsAuthor.value, onCheckedChange = { addAsAuthor.value = it })
                        Text(stringResource(R.string.group_manage_author))
                    }
                }
                results.value.forEach { user ->
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = !actionBusy.value) {
                            scope.launch {
                                addMemberAction(
                                    onAddMember, user.id, isChannel, onSetAdmin, context, actionBusy, actionError, onGetMembers,
                                    onGetPermissions, currentUserId, addAsAuthor, scope, isLoading, loadError, members, mayInvite, showAddMember,
                                )
                            }
                        }.padding(horizontal = ElsalorSpacing.md, vertical = ElsalorSpacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ElsalorAvatar(name = user.displayName, size = ElsalorAvatarSize.Small, imageUrl = user.avatarUrl)
                        Text("${user.displayName} @${user.username}", modifier = Modifier.padding(start = ElsalorSpacing.xs))
                    }
                }
            } else {
                TextButton(onClick = { showAddMember.value = true }, modifier = Modifier.padding(horizontal = ElsalorSpacing.xs)) {
                    Icon(Icons.Default.PersonAdd, contentDescription = null)
                    Text(stringResource(R.string.group_manage_add_member), modifier = Modifier.padding(start = ElsalorSpacing.xs))
                }
            }
        }
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
            if (selectedTab.intValue == 0) {
                when {
                    isLoading.value && members.value.isEmpty() -> item { CircularProgressIndicator(Modifier.padding(ElsalorSpacing.xl)) }
                    loadError.value != null -> item {
                        Column(Modifier.padding(ElsalorSpacing.md)) {
                            Text(loadError.value.orEmpty(), color = MaterialTheme.colorScheme.error)
                            TextButton(
                                onClick = { reloadMembers(scope, onGetMembers, isChannel, onGetPermissions, context, isLoading, loadError, members, mayInvite, currentUserId) },
                                content = ComposableSingletonsGroupMembersSheetKt.retryText,
                            )
                        }
                    }
                    members.value.isEmpty() -> item(content = ComposableSingletonsGroupMembersSheetKt.noMembersItem)
                    else -> items(members.value, key = { it.id }) { member ->
                        MemberItemContent(members.value, isAdmin, currentUserId, isChannel, actionBusy, actionSheetMember)(this, members.value.indexOf(member))
                    }
                }
            } else {
                items(blocked.value, key = { it.id }) { person ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = ElsalorSpacing.md, vertical = ElsalorSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
                        ElsalorAvatar(name = person.displayName, size = ElsalorAvatarSize.Medium, imageUrl = person.avatarUrl)
                        Column(Modifier.weight(1f).padding(start = ElsalorSpacing.sm)) {
                            Text(person.displayName)
                            person.reason?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                        IconButton(
                            enabled = !actionBusy.value,
                            onClick = {
                                scope.launch {
                                    unblockMemberAction(
                                        onUnblockMember, person.id, context, actionBusy, onGetMembers, members, currentUserId, selectedTab,
                                        scope, isChannel, onGetPermissions, isLoading, loadError, mayInvite, onGetBlockedMembers,
                                        isLoadingBlocked, actionError, blocked,
                                    )
                                }
                            },
                            content = ComposableSingletonsGroupMembersSheetKt.unblockIcon,
                        )
                    }
                }
            }
        }
    }

    actionSheetMember.value?.let { member ->
        ElsalorBottomSheet(onDismiss = { actionSheetMember.value = null }, title = member.displayName.ifBlank { member.username }) {
            val close = { actionSheetMember.value = null }
            if (member.hasAdminRights) {
                TextButton(onClick = {
                    close()
                    scope.launch { demoteMember(member, onSetAdmin, context, onGetMembers, members, currentUserId, scope, isChannel, onGetPermissions, isLoading, loadError, mayInvite, actionError) }
                }) { Text(stringResource(R.string.group_manage_demote)) }
            } else {
                TextButton(onClick = {
                    close()
                    scope.launch { promoteMember(member, onSetAdmin, context, onGetMembers, members, currentUserId, scope, isChannel, onGetPermissions, isLoading, loadError, mayInvite, actionError) }
                }) { Text(stringResource(if (isChannel) R.string.group_manage_make_author else R.string.group_manage_make_admin)) }
            }
            if (onMuteMember != null && !isChannel) {
                listOf(60, 24 * 60).forEach { minutes ->
                    TextButton(onClick = {
                        close()
                        scope.launch { muteMember(member, onMuteMember, minutes, context, onGetMembers, members, currentUserId, scope, isChannel, onGetPermissions, isLoading, loadError, mayInvite, actionError) }
                    }) { Text(stringResource(R.string.group_manage_mute_for, minutes / 60)) }
                }
            }
            TextButton(onClick = { close(); removeCandidate.value = member }, content = ComposableSingletonsGroupMembersSheetKt.removeMemberText)
        }
    }
    removeCandidate.value?.let { member ->
        AlertDialog(
            onDismissRequest = { removeCandidate.value = null },
            title = ComposableSingletonsGroupMembersSheetKt.removeMemberTitle,
            text = { Text(member.displayName.ifBlank { member.username }) },
            confirmButton = {
                TextButton(onClick = {
                    removeCandidate.value = null
                    scope.launch {
                        removeMember(member, onRemoveMember, context, actionBusy, onGetMembers, members, currentUserId, scope, isChannel, onGetPermissions, isLoading, loadError, mayInvite, actionError)
                    }
                }, content = ComposableSingletonsGroupMembersSheetKt.removeMemberText)
            },
            dismissButton = { TextButton(onClick = { removeCandidate.value = null }, content = ComposableSingletonsGroupMembersSheetKt.cancelText) },
        )
    }
}
