/*
 * Defines the closed set of events the realtime layer hands to the rest of the app, with each
 * variant carrying the identifiers and payload a receiver needs. Because the interface is sealed,
 * a `when` over a RealtimeEvent can be exhaustive, so adding a variant forces every such `when`
 * without an else branch to handle it. Data objects mark signals with no payload, and data classes
 * give value equality, so two events with the same fields compare equal. Chat events key on
 * chatId, call events on callId, and most group call events on roomId.
 */
package app.elsalor.messenger.data.realtime

import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.core.common.model.GroupCallPreviewParticipant
import app.elsalor.messenger.core.common.model.Poll
import org.json.JSONObject

sealed interface RealtimeEvent {
    /**
     * Carries no data, so every Connected value is the same single instance.
     */
    data object Connected : RealtimeEvent
    data class MessageNew(val chatId: String, val message: RealtimeIncomingMessage) : RealtimeEvent
    /**
     * iv is optional and defaults to null, so receivers must handle text both with and without an
     * accompanying iv.
     */
    data class MessageEdited(val chatId: String, val messageId: String, val text: String, val iv: String? = null) : RealtimeEvent
    data class MessageDeleted(val chatId: String, val messageId: String) : RealtimeEvent
    /**
     * One event can cover several messages of the same chat, and nothing here rejects an empty
     * messageIds list.
     */
    data class MessagesRead(val chatId: String, val messageIds: List<String>) : RealtimeEvent
    data class ReactionUpdated(val chatId: String, val messageId: String, val reactions: List<RealtimeReaction>) : RealtimeEvent
    data class ChatCreated(val chatId: String) : RealtimeEvent
    /**
     * isArchived is set only when the update is an archive change of the current user.
     */
    data class ChatUpdated(val chatId: String, val isArchived: Boolean? = null) : RealtimeEvent
    data class CallIncoming(
        val callId: String,
        val from: String,
        val fromName: String,
        val fromAvatar: String?,
        val callType: String,
        val roomName: String
    ) : RealtimeEvent
    data class CallAnswered(val callId: String, val from: String) : RealtimeEvent
    /**
     * Both fields are nullable, unlike CallAnswered, so receivers must cope with a rejection that
     * names no call or no sender.
     */
    data class CallRejected(val callId: String?, val from: String?) : RealtimeEvent
    /**
     * from is always present, while callId and reason may both be null.
     */
    data class CallEnded(val callId: String?, val from: String, val reason: String?) : RealtimeEvent
    /**
     * callId defaults to null when the error is not tied to a specific call.
     */
    data class CallError(val message: String, val callId: String? = null) : RealtimeEvent
    data class UserOnline(val userId: String) : RealtimeEvent
    data class UserOffline(val userId: String) : RealtimeEvent
    data class TypingStart(val chatId: String, val userId: String, val userName: String) : RealtimeEvent
    data class TypingStop(val chatId: String, val userId: String) : RealtimeEvent

    // Presence and account-wide changes; the receivers refetch the named data.
    data class PrivacyUpdated(val userId: String) : RealtimeEvent
    /**
     * Being data objects, these signals each have one instance and a readable toString, and
     * comparing them needs no fields.
     */
    data object PresenceRefresh : RealtimeEvent
    data object WallpapersUpdated : RealtimeEvent
    data object AccountPreferencesUpdated : RealtimeEvent
    data object ContactsUpdated : RealtimeEvent
    data object BlockedUsersUpdated : RealtimeEvent
    data object CallHistoryUpdated : RealtimeEvent
    /**
     * Every field is nullable, so a receiver must treat each one as possibly absent rather than
     * assume a complete session.
     */
    data class CallSession(
        val callId: String?,
        val remoteUserId: String?,
        val remoteUserName: String?,
        val remoteUserAvatar: String?,
        val callType: String?,
        val participantRole: String?,
        val phase: String?,
        val roomName: String?,
        val startedAtMs: Long?
    ) : RealtimeEvent

    // Group call events
    data class GroupCallStarted(
        val roomId: String,
        val chatId: String,
        val initiatorId: String,
        val callType: CallType
    ) : RealtimeEvent
    /**
     * isExistingParticipant defaults to false, so it is true only where the producer sets it
     * explicitly.
     */
    data class GroupCallParticipantJoined(
        val roomId: String,
        val userId: String,
        val username: String,
        val displayName: String,
        val avatarUrl: String?,
        val isExistingParticipant: Boolean = false
    ) : RealtimeEvent
    data class GroupCallParticipantLeft(
        val roomId: String,
        val userId: String
    ) : RealtimeEvent
    /**
     * reason is non-null here, unlike CallEnded, where it may be null.
     */
    data class GroupCallEnded(
        val roomId: String,
        val reason: String
    ) : RealtimeEvent
    /**
     * The participants currently in the group call of chatId; an empty list means no call runs.
     */
    data class GroupCallPresence(
        val chatId: String,
        val participants: List<GroupCallPreviewParticipant>
    ) : RealtimeEvent

    // Chat folders
    data class FoldersUpdated(val folders: List<ChatFolder>) : RealtimeEvent

    // Disappearing messages
    data class ChatDisappearingUpdated(val chatId: String, val ttlSeconds: Int?) : RealtimeEvent
    data class MessageExpired(val chatId: String, val messageId: String) : RealtimeEvent

    // Channel comment counts
    data class ChannelPostCommentsUpdated(val chatId: String, val postMessageId: String, val commentCount: Int) : RealtimeEvent

    // Scheduled messages
    data class ScheduledUpdated(val chatId: String) : RealtimeEvent
    data class ScheduledSent(val chatId: String, val messageId: String) : RealtimeEvent
    /**
     * ScheduledSent names the message that went out, while ScheduledFailed has only the chat and
     * an optional reason, so this event alone does not say which scheduled message failed.
     */
    data class ScheduledFailed(val chatId: String, val reason: String?) : RealtimeEvent

    // Key-value store updates
    data class KvUpdated(
        val namespace: String,
        val key: String,
        val value: JSONObject?,
        val updatedAt: String?,
        val deleted: Boolean
    ) : RealtimeEvent

    // Polls
    data class PollUpdated(
        val chatId: String,
        val messageId: String,
        val poll: Poll
    ) : RealtimeEvent
}
