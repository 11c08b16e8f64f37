package app.elsalor.messenger.data.realtime

import org.json.JSONException
import org.json.JSONObject

/**
 * Cliente sin estado que emite eventos de signaling de llamadas a traves de
 * [RealtimeClient]. Sin cliente no emite nada.
 */
open class CallSignalingClient(private val realtimeClient: RealtimeClient?) {

    @Throws(JSONException::class)
    open fun emitInitiate(
        callId: String,
        to: String,
        from: String,
        roomName: String,
        callType: String,
        toName: String,
        toAvatar: String?,
        fromName: String,
        fromAvatar: String?,
    ) {
        // With a null client every emit is a silent no-op; nothing is queued or retried.
        realtimeClient?.emit(
            "call:initiate",
            JSONObject().apply {
                put("callId", callId)
                put("to", to)
                put("from", from)
                put("roomName", roomName)
                put("callType", callType)
                put("toName", toName)
                // A null avatar leaves the key out entirely rather than sending JSON null, so
                // receivers must handle a missing key.
                if (toAvatar != null) put("toAvatar", toAvatar)
                put("fromName", fromName)
                if (fromAvatar != null) put("fromAvatar", fromAvatar)
            },
        )
    }

    @Throws(JSONException::class)
    open fun emitAnswer(callId: String, to: String, from: String) {
        // Answer, reject and end send the same three keys; keep their names aligned with
        // call:initiate.
        realtimeClient?.emit(
            "call:answer",
            JSONObject().apply {
                put("callId", callId)
                put("to", to)
                put("from", from)
            },
        )
    }

    open fun emitReject(callId: String, toUserId: String, fromUserId: String) {
        realtimeClient?.emit(
            "call:reject",
            JSONObject().apply {
                put("callId", callId)
                put("to", toUserId)
                put("from", fromUserId)
            },
        )
    }

    open fun emitEnd(callId: String, toUserId: String, fromUserId: String) {
        realtimeClient?.emit(
            "call:end",
            JSONObject().apply {
                put("callId", callId)
                put("to", toUserId)
                put("from", fromUserId)
            },
        )
    }

    /**
     * The acknowledged form of [emitInitiate]: suspends until the server accepts the call and
     * throws with the server's error when it refuses. Without a client it fails at once.
     */
    open suspend fun initiateAndAwait(
        callId: String,
        toUserId: String,
        fromUserId: String,
        roomName: String,
        callType: String,
        fromName: String,
        fromAvatar: String?,
        callerName: String,
        callerAvatar: String?,
        linkToken: String?,
    ) {
        val client = checkNotNull(realtimeClient) { "Realtime unavailable" }
        val ack = client.emitWithAck(
            "call:initiate",
            JSONObject().apply {
                put("callId", callId)
                put("to", toUserId)
                put("from", fromUserId)
                put("roomName", roomName)
                put("callType", callType)
                put("fromName", fromName)
                if (fromAvatar != null) put("fromAvatar", fromAvatar)
                put("callerName", callerName)
                if (callerAvatar != null) put("callerAvatar", callerAvatar)
                if (linkToken != null) put("linkToken", linkToken)
            },
        )
        check(ack.optBoolean("ok")) { ack.optNonBlankString("error") ?: ack.optNonBlankString("reason") ?: "Call refused" }
    }

    /**
     * The acknowledged form of [emitAnswer]. A refused answer throws
     * [CallAnswerUnavailableException] with the server's reason.
     */
    open suspend fun answerAndAwait(callId: String, fromUserId: String, toUserId: String) {
        val client = checkNotNull(realtimeClient) { "Realtime unavailable" }
        val ack = client.emitWithAck(
            "call:answer",
            JSONObject().apply {
                put("callId", callId)
                put("to", fromUserId)
                put("from", toUserId)
            },
        )
        if (!ack.optBoolean("ok")) throw CallAnswerUnavailableException(ack.optNonBlankString("reason") ?: "unavailable")
    }

    /**
     * Pide al servidor la sesion de llamada actual ("call:session:get") con un
     * payload vacio. Sin cliente no hace nada.
     */
    open fun emitGetCallSession() {
        // Sends an empty object, not a missing payload.
        realtimeClient?.emit("call:session:get", JSONObject())
    }
}
