/*
 * Turns a list of outbox operations into JSON bytes and back, tied to one owner identity. The root
 * object holds a schema number of 1, the owner and an operations array. Each operation becomes an
 * object with short keys, and decode reads the same keys back in array order. Decoding rejects any
 * payload whose schema or owner differs from what encode writes, so bytes written for one identity
 * are not read for another.
 */
package app.elsalor.messenger.data.chat.outbox

import org.json.JSONArray
import org.json.JSONObject

internal object OutboxCodec {
    fun encode(operations: List<OutboxOperation>, identity: String): ByteArray =
        JSONObject()
            .put("schema", 1)
            .put("owner", identity)
            .put("operations", JSONArray().apply { operations.forEach { put(JSONObject().apply {
                put("id", it.id)
                put("chat", it.destination.chatId)
                put("peer", it.destination.peerId)
                put("public", it.destination.unencrypted)
                put("kind", it.kind.name)
                put("text", it.text)
                put("reply", it.replyTo)
                put("message", it.messageId)
                put("at", it.scheduledAt)
                put("mime", it.mimeType)
                put("name", it.fileName)
                put("round", it.roundVideo)
                put("sticker", it.stickerId)
                put("pack", it.packId)
                // Decode reads size with a default of -1, so an omitted value comes back as -1.
                put("size", it.sizeBytes)
                put("created", it.createdAt)
                put("state", it.state.name)
                put("error", it.error)
                put("url", it.mediaUrl)
                put("type", it.mediaType)
                put("mediaName", it.mediaName)
            }) } })
            .toString()
            .toByteArray()

    fun decode(bytes: ByteArray, identity: String): List<OutboxOperation> {
        val root = JSONObject(String(bytes))
        // Throws IllegalArgumentException when the schema is not 1 or the owner differs from
        // identity. Missing required keys and unknown enum names also make decoding throw.
        require(root.getInt("schema") == 1 && root.getString("owner") == identity) { "Unsupported outbox schema or owner" }
        val items = root.getJSONArray("operations")
        return List(items.length()) { index ->
            items.getJSONObject(index).run {
                OutboxOperation(
                    id = getString("id"),
                    destination = OutboxDestination(getString("chat"), optionalString("peer"), getBoolean("public")),
                    kind = OutboxKind.valueOf(getString("kind")),
                    text = getString("text"),
                    replyTo = optionalString("reply"),
                    messageId = optionalString("message"),
                    scheduledAt = optionalString("at"),
                    mimeType = optionalString("mime"),
                    fileName = optionalString("name"),
                    roundVideo = getBoolean("round"),
                    stickerId = optionalString("sticker"),
                    packId = optionalString("pack"),
                    createdAt = getLong("created"),
                    state = OutboxState.valueOf(getString("state")),
                    error = optionalString("error"),
                    mediaUrl = optionalString("url"),
                    mediaType = optionalString("type"),
                    mediaName = optionalString("mediaName"),
                    sizeBytes = optLong("size", -1),
                )
            }
        }
    }

    /**
     * A missing key and an explicit JSON null both become null.
     */
    private fun JSONObject.optionalString(key: String): String? = if (!has(key) || isNull(key)) null else getString(key)
}
