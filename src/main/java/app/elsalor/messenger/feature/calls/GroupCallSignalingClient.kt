/*
 * Sends group-call join, leave and start-failure messages over the realtime client, and exposes
 * incoming group-call events as four typed flows, each filtered from the same event stream. A join
 * that carries a call instance id waits for a server acknowledgement and throws if it is refused.
 * Every other message is emitted without waiting for a reply.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.data.realtime.RealtimeClient
import app.elsalor.messenger.data.realtime.RealtimeEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import org.json.JSONObject

class GroupCallSignalingClient(
    private val realtimeClient: RealtimeClient,
    private val currentUserId: String,
    private val currentUserDisplayName: String,
    private val currentUserAvatarUrl: String?
) {
    val groupCallStarted: Flow<RealtimeEvent.GroupCallStarted> =
        realtimeClient.events.filterIsInstance<RealtimeEvent.GroupCallStarted>()

    val participantJoined: Flow<RealtimeEvent.GroupCallParticipantJoined> =
        realtimeClient.events.filterIsInstance<RealtimeEvent.GroupCallParticipantJoined>()

    val participantLeft: Flow<RealtimeEvent.GroupCallParticipantLeft> =
        realtimeClient.events.filterIsInstance<RealtimeEvent.GroupCallParticipantLeft>()

    val callEnded: Flow<RealtimeEvent.GroupCallEnded> =
        realtimeClient.events.filterIsInstance<RealtimeEvent.GroupCallEnded>()

    /**
     * The room counts as active when its presence lists at least one participant, so an empty list
     * returns false.
     */
    suspend fun isRoomActive(roomId: String): Boolean {
        val result = realtimeClient.getGroupCallPresence(roomId)
        return result.participants.isNotEmpty()
    }

    suspend fun joinRoom(roomId: String, callInstanceId: String? = null) {
        // putOpt leaves out the callInstanceId key entirely when the id is null.
        val payload = JSONObject()
            .putOpt("callInstanceId", callInstanceId)
            .put("groupId", roomId)
            .put("userId", currentUserId)
            .put("userName", currentUserDisplayName)
            .apply {
                // userAvatar is added only for a non-null, non-blank URL.
                if (currentUserAvatarUrl?.isNotBlank() == true) {
                    put("userAvatar", currentUserAvatarUrl)
                }
            }

        // Without a call instance the join is fire-and-forget; otherwise the server must acknowledge it.
        if (callInstanceId == null) {
            realtimeClient.emit("group-call:join", payload)
            return
        }

        val result = realtimeClient.emitWithAck("group-call:join", payload)
        // optBoolean returns false when ok is missing or is not a boolean, so any reply without ok
        // set to true throws.
        if (!result.optBoolean("ok")) {
            throw IllegalStateException("Group call ended")
        }
    }

    suspend fun leaveRoom(roomId: String) {
        realtimeClient.emit(
            "group-call:leave",
            JSONObject()
                .put("groupId", roomId)
                .put("userId", currentUserId)
        )
    }

    /**
     * Ending a call sends the same leave event as leaveRoom and nothing more.
     */
    suspend fun endGroupCall(roomId: String) {
        leaveRoom(roomId)
    }

    /**
     * Returns chatId unchanged, without contacting the server or reading callType.
     */
    suspend fun startGroupCall(chatId: String, callType: CallType): String {
        return chatId
    }

    /**
     * Tells the server that joining [roomId] failed after the join was sent, so the server drops
     * this user from the room and ends the call instance if nobody else is in it.
     */
    suspend fun cleanupStartFailed(roomId: String) {
        realtimeClient.emit(
            "group-call:start-failed",
            JSONObject()
                .put("groupId", roomId)
                .put("userId", currentUserId)
        )
    }
}
