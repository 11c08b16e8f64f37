/*
 * Describes one pending outgoing item. Its defaults make a queued text operation with a random
 * UUID string id and a creation time in epoch milliseconds.
 */
package app.elsalor.messenger.data.chat.outbox

import java.util.UUID

/**
 * Every field is a val, so recording a new state, error or upload progress means building a new
 * instance, for example with copy(); sizeBytes defaults to -1.
 */
data class OutboxOperation(
    val id: String = UUID.randomUUID().toString(),
    val destination: OutboxDestination,
    val kind: OutboxKind = OutboxKind.Text,
    val text: String = "",
    val replyTo: String? = null,
    val messageId: String? = null,
    val scheduledAt: String? = null,
    val mimeType: String? = null,
    val fileName: String? = null,
    val roundVideo: Boolean = false,
    val stickerId: String? = null,
    val packId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val state: OutboxState = OutboxState.Queued,
    val error: String? = null,
    val mediaUrl: String? = null,
    val mediaType: String? = null,
    val mediaName: String? = null,
    val sizeBytes: Long = -1L,
    val uploadProgress: Float = 0f,
)
