package app.elsalor.messenger.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import app.elsalor.messenger.app.R
import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.data.auth.account.AccountRepository
import app.elsalor.messenger.data.auth.account.AccountRequestException
import app.elsalor.messenger.data.auth.account.AddressBookRepository
import app.elsalor.messenger.data.auth.account.WallpaperRepository
import app.elsalor.messenger.data.auth.model.AuthenticatedSession
import app.elsalor.messenger.data.realtime.RealtimeClient
import app.elsalor.messenger.feature.calls.CallController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.elsalor.messenger.data.auth.account.HttpAccountRemoteDataSource
import app.elsalor.messenger.data.auth.model.SessionChat
import app.elsalor.messenger.data.auth.remote.RemoteAuthException
import app.elsalor.messenger.feature.chatlist.model.ChatItem
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** True while no call is set up, ringing or running, so a new one may start. */
internal fun availableForCall(callState: CallState): Boolean =
    callState is CallState.Idle || callState is CallState.Ended || callState is CallState.Failed

/** The message a security action shows for [this] failure; [fallback] when it carries none. */
internal fun Throwable.toSecurityMessage(fallback: String): String =
    ((this as? RemoteAuthException)?.userMessage ?: message)?.takeIf { it.isNotBlank() } ?: fallback

/**
 * The preview line of the chat's last message: its text, or a placeholder for an encrypted
 * message that could not be decrypted or a media-only message. In a direct chat a message not
 * sent by the peer is marked as the user's own.
 */
internal fun SessionChat.toPreviewText(context: Context): String {
    val last = lastMessage ?: return ""
    val body = when {
        !last.iv.isNullOrBlank() -> context.getString(R.string.chat_preview_encrypted)
        !last.text.isNullOrBlank() -> last.text
        !last.mediaUrl.isNullOrBlank() -> context.getString(R.string.chat_preview_sent_media)
        else -> return ""
    }
    val peerId = directPeerId()
    return if (peerId != null && last.senderId != peerId) context.getString(R.string.chat_preview_sender_you, body) else body
}

/** The chat as a row of the chat list (and the share-target picker); a [draft] is shown instead of the last message. */
internal fun SessionChat.toChatListItem(context: Context, presenceOverrides: Map<String, Boolean>, draft: String? = null): ChatItem {
    val last = lastMessage
    val peer = directPeer()
    val groupLike = isGroup || isChannel
    return ChatItem(
        id = id,
        name = name,
        preview = draft ?: toPreviewText(context),
        timestamp = last?.timeIso?.let { chatListTimestamp(context, it) }.orEmpty(),
        unreadCount = unreadCount,
        isOnline = isDirectChatOnline(presenceOverrides),
        lastMessageSender = if (groupLike) otherMembers.find { it.id == last?.senderId }?.displayName else null,
        avatarUrl = (if (groupLike) avatar else peer?.avatar)?.takeIf { it.isNotBlank() },
        username = username ?: peer?.username,
        isGroup = isGroup,
        isChannel = isChannel,
        isPinned = isPinned,
        isMuted = !notificationsEnabled,
        isBlocked = isBlockedByMe,
        isLastMessageOutgoing = last != null && peer != null && last.senderId != peer.id,
        isLastMessageRead = last?.read == true,
        isDraft = draft != null,
        isArchived = isArchived,
    )
}

/** Today's messages show the time, yesterday's the word, older ones the date. */
private fun chatListTimestamp(context: Context, iso: String): String {
    val time = runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()) }.getOrNull() ?: return ""
    val today = LocalDate.now(ZoneId.systemDefault())
    return when (time.toLocalDate()) {
        today -> time.format(DateTimeFormatter.ofPattern("HH:mm"))
        today.minusDays(1) -> context.getString(R.string.chat_timestamp_yesterday)
        else -> time.format(DateTimeFormatter.ofPattern("dd.MM.yy"))
    }
}

/** Copies a call link to the clipboard and shows the "copied" notice. */
internal fun copyCallLink(context: Context, notice: MutableIntState, link: String) {
    context.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText(context.getString(R.string.r17_link), link))
    notice.intValue = R.string.r17_copied
}

/**
 * Opens a call link: a personal link dials its owner (your own link does nothing but [onSelf]),
 * a group link accepts the invitation and joins the group call. [token] is the link's token and
 * [callId] the id this device picked for the call; failures land in [error] as a string id.
 */
internal suspend fun callLinkEntryOpen(
    personal: Boolean,
    target: JSONObject,
    userId: String,
    onSelf: () -> Unit,
    available: () -> Boolean,
    onDirect: (String, JSONObject, String, String) -> Unit,
    api: HttpAccountRemoteDataSource,
    token: String,
    callId: String,
    busy: MutableState<Boolean>,
    error: MutableIntState,
    onGroup: (String, String) -> Unit,
) {
    if (busy.value) return
    if (personal && userId == target.getJSONObject("user").getString("id")) {
        onSelf()
        return
    }
    if (!available()) {
        error.intValue = R.string.r17_busy
        return
    }
    busy.value = true
    error.intValue = 0
    try {
        if (personal) {
            onDirect(api.openCallLink(token, callId), target.getJSONObject("user"), token, callId)
        } else {
            api.acceptCallInvite(token).let { onGroup(it.getString("groupId"), it.getString("callInstanceId")) }
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: AccountRequestException) {
        error.intValue = if (failure.statusCode in listOf(403, 404, 410)) R.string.link_unavailable else R.string.r17_failed
    } catch (_: Exception) {
        error.intValue = R.string.r17_failed
    } finally {
        busy.value = false
    }
}

/**
 * Opens the group call of [chatId] once the microphone (and for video the camera) may be used;
 * otherwise parks the call in [pendingGroupCall] and asks for the permissions.
 */
internal fun enterGroupCall(
    navState: MainShellState,
    context: Context,
    groupCallPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingInstance: MutableState<String?>,
    pendingGroupCall: MutableState<Triple<String, CallType, Boolean>?>,
    chatId: String,
    callType: CallType,
    isCreator: Boolean,
) {
    val missing = callPermissions(callType).filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isNotEmpty()) {
        pendingGroupCall.value = Triple(chatId, callType, isCreator)
        groupCallPermissionLauncher.launch(missing.toTypedArray())
        return
    }
    openGroupCallRoute(navState, pendingInstance, chatId, callType, isCreator)
}

/** Opens the group call of [chatId] (once its permissions are granted). */
internal fun openGroupCallRoute(
    navState: MainShellState,
    pendingInstance: MutableState<String?>,
    chatId: String,
    callType: CallType,
    isCreator: Boolean,
) {
    navState.openGroupCall(
        // A blank room starts the call; otherwise the chat's running call is joined.
        roomId = if (isCreator) "" else "group-call-$chatId",
        chatId = chatId,
        callType = if (callType == CallType.Video) "video" else "audio",
        callInstanceId = pendingInstance.value,
    )
    pendingInstance.value = null
}

/** Places a 1:1 call through the session's call controller and opens the call screen. */
internal fun placeCall(controller: CallController?, request: PendingOutgoingCallRequest, onOpenGlobalCall: (String) -> Unit) {
    controller ?: return
    controller.initiateCall(request.userId, request.name, request.callType, request.avatarUrl, request.linkToken, request.linkCallId)
    onOpenGlobalCall(request.name)
}

/** Refreshes everything account-wide after a reconnect: wallpapers, the address book, policy, contacts, blocks. */
internal fun refreshAccount(
    scope: CoroutineScope,
    wallpaperController: WallpaperRepository,
    addressBook: AddressBookRepository,
    accountRepository: AccountRepository,
) {
    scope.launch { refreshWallpapers(wallpaperController) }
    scope.launch { refreshAddressBook(addressBook) }
    scope.launch { quietly { refreshPolicy(accountRepository) } }
    scope.launch { quietly { refreshContacts(accountRepository) } }
    scope.launch { quietly { refreshBlocked(accountRepository) } }
}

/** Re-registers this device for the session's pushes (the token may have changed while offline). */
internal suspend fun refreshEnvironment(environment: AppEnvironment, context: Context, session: AuthenticatedSession) {
    quietly { registerPushSession(environment, context, session) }
}

internal suspend fun refreshWallpapers(wallpaperController: WallpaperRepository) {
    quietly { refreshWallpaper(wallpaperController) }
}

internal suspend fun refreshAddressBook(addressBook: AddressBookRepository) {
    quietly { syncAddressBook(addressBook) }
}

/**
 * Asks the server which peers are online now and records them as presence overrides. A reply that
 * arrives after a newer online/offline event (the revision moved on) is dropped.
 */
internal fun refreshPresence(
    scope: CoroutineScope,
    presenceRevisionState: MutableState<Long>,
    realtimeClient: RealtimeClient,
    presenceOverridesState: MutableState<Map<String, Boolean>>,
) {
    val revision = presenceRevisionState.value
    scope.launch {
        quietly {
            val online = realtimeClient.emitWithAck("presence:get", JSONObject()).optJSONArray("online") ?: return@quietly
            if (presenceRevisionState.value != revision) return@quietly
            presenceOverridesState.value = presenceOverridesState.value + (0 until online.length()).map { online.getString(it) to true }
        }
    }
}
