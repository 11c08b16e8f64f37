/*
 * Drives the chat outbox, which persists queued sends through an OutboxStorage and delivers them
 * one by one through a suspend callback. Tests enqueue operations, wait for each attempt with
 * awaitAttempt, and then inspect both the outbox's operations flow and what the storage last
 * wrote. Failed operations stay persisted and can be retried with retry, keeping their id.
 */
package app.elsalor.messenger.data.chat

import android.net.Uri
import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.core.common.model.MessageStatus
import app.elsalor.messenger.data.chat.outbox.ChatOutbox
import app.elsalor.messenger.data.chat.outbox.OutboxDestination
import app.elsalor.messenger.data.chat.outbox.OutboxOperation
import app.elsalor.messenger.data.chat.outbox.OutboxState
import app.elsalor.messenger.data.chat.outbox.OutboxStorage
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatOutboxTest {
    /**
     * Storage held in memory: each write replaces the whole list, so `stored` always shows the
     * last state the outbox persisted. The file methods import, open and keep nothing, which is
     * enough for text-only operations.
     */
    private class MemoryStorage(var stored: List<OutboxOperation> = emptyList()) : OutboxStorage {
        override fun read() = stored
        override fun write(operations: List<OutboxOperation>) { stored = operations }
        override suspend fun importFile(id: String, uri: Uri) = null
        override fun openFile(operation: OutboxOperation): InputStream? = null
        override fun removeFile(id: String) = Unit
    }

    private val destination = OutboxDestination("chat-1", "peer-1")

    /**
     * Builds the server's reply to a delivered operation, with a "srv-" id so it cannot be
     * confused with the local operation id.
     */
    private fun sent(operation: OutboxOperation) = ChatMessage(
        id = "srv-" + operation.id, senderId = "me", senderName = "Me", text = operation.text,
        timestamp = 0L, status = MessageStatus.Sent, isMine = true,
    )

    /**
     * Delivery runs on Dispatchers.Default, off the test thread. isCurrent always answers true,
     * and the second deliver argument is ignored.
     */
    private fun outbox(storage: OutboxStorage, deliver: suspend (OutboxOperation) -> ChatMessage) = ChatOutbox(
        storage = storage,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        isCurrent = { true },
        deliver = { operation, _ -> deliver(operation) },
    )

    @Test
    fun deliversOneAtATimeInOrderStartingWithAnInterruptedSend() = runBlocking {
        // "a" was being sent when the app died: it is queued again and goes first.
        val storage = MemoryStorage(listOf(OutboxOperation(destination = destination, text = "a", state = OutboxState.Sending)))
        val delivered = mutableListOf<String>()
        // Counts deliveries in flight; a second concurrent delivery pushes the count above 1 and
        // sets `overlap`.
        val running = AtomicInteger()
        var overlap = false
        val outbox = outbox(storage) { operation ->
            if (running.incrementAndGet() > 1) overlap = true
            // The pause keeps each delivery open long enough that parallel sends would overlap and
            // be caught.
            delay(30)
            delivered += operation.text
            running.decrementAndGet()
            sent(operation)
        }
        // enqueue returns each operation's id. Because delivery is serial, waiting for the last
        // one covers "a" and "b" too.
        val last = listOf("b", "c").map { outbox.enqueue(OutboxOperation(destination = destination, text = it)) }.last()
        // awaitAttempt answers true when the attempt delivered.
        withTimeout(10_000) { assertTrue(outbox.awaitAttempt(last)) }

        assertEquals(listOf("a", "b", "c"), delivered)
        assertFalse(overlap)
        // After success the operation leaves both the live list and the persisted list.
        assertTrue(outbox.operations.value.isEmpty())
        assertTrue(storage.stored.isEmpty())
        outbox.stop()
    }

    @Test
    fun failedSendStaysStoredUntilRetriedWithTheSameId() = runBlocking {
        val storage = MemoryStorage()
        var offline = true
        val attempts = mutableListOf<String>()
        val outbox = outbox(storage) { operation ->
            attempts += operation.id
            // While `offline` is set, every attempt throws, which the outbox records as a failure.
            if (offline) throw IOException("offline")
            sent(operation)
        }
        val id = outbox.enqueue(OutboxOperation(destination = destination, text = "hi"))
        // The first attempt fails, so awaitAttempt answers false.
        withTimeout(10_000) { assertFalse(outbox.awaitAttempt(id)) }
        val failed = storage.stored.single()
        assertEquals(OutboxState.Failed, failed.state)
        // The stored failure carries a fixed error code, not the exception message.
        assertEquals("send_failed", failed.error)

        offline = false
        outbox.retry(id)
        withTimeout(10_000) {
            assertTrue(outbox.awaitAttempt(id))
            // This also waits for the operations flow to drain, so the storage check below sees
            // the final state.
            outbox.operations.first { it.isEmpty() }
        }
        // Both attempts carried the operation id, which the server takes as clientRequestId.
        assertEquals(listOf(id, id), attempts)
        assertTrue(storage.stored.isEmpty())
        outbox.stop()
    }
}
