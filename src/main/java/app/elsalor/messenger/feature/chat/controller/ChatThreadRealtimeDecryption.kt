package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.core.common.model.MessageStatus
import app.elsalor.messenger.data.realtime.RealtimeIncomingMessage
import app.elsalor.messenger.feature.chat.toFeatureMessage

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

/**
 * Decrypts one encrypted realtime incoming message and merges it into the
 * thread while its pending entry still holds this revision. Any failure other
 * than cancellation triggers a reload; cancellation is always rethrown. The
 * pending entry is removed at the end only if it still holds this revision.
 */
internal suspend fun ChatThreadController.decryptRealtimeMessage(
    payload: RealtimeIncomingMessage,
    generation: Long,
) {
    try {
        val message = toFeatureMessage(payload, repository)
        // Stops here if cancelled while decrypting, so no result is merged afterwards.
        coroutineContext.ensureActive()
        // A replaced or removed entry means this result is stale, so it is dropped.
        if (pendingDecryptions[payload.id] == generation) {
            mergeIncomingMessages(message)
        }
    } catch (cancelled: CancellationException) {
        // Caught before Exception so cancellation propagates instead of triggering a reload.
        throw cancelled
    } catch (e: Exception) {
        reloadAfterReconnect()
    } finally {
        // An entry holding another generation is left for its own decryption to clear.
        if (pendingDecryptions[payload.id] == generation) {
            pendingDecryptions.remove(payload.id)
        }
    }
}
