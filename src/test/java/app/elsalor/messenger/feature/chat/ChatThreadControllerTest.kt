/*
 * Tests ChatThreadController against an in-memory thread that pages messages by id cursor and
 * fails every repository call it does not override. The cases cover trimming the history window,
 * optimistic reactions and poll votes that roll back, search across pages, expiry tombstones,
 * sticker state that survives failed loads, and outbox error reporting. Each test runs on
 * UnconfinedTestDispatcher, so the controller's launched work runs as soon as it is started. Time
 * is advanced by hand only where the controller waits on a delay.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.core.common.model.ChatMessagePage
import app.elsalor.messenger.core.common.model.Poll
import app.elsalor.messenger.core.common.model.PollOption
import app.elsalor.messenger.core.common.model.Reaction
import app.elsalor.messenger.core.common.model.UserStickerState
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.outbox.ChatOutbox
import app.elsalor.messenger.data.chat.outbox.OutboxFileInfo
import app.elsalor.messenger.data.chat.outbox.OutboxOperation
import app.elsalor.messenger.data.chat.outbox.OutboxStorage
import app.elsalor.messenger.feature.chat.controller.ChatThreadController
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Proxy
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.elsalor.messenger.core.common.model.ChatMessage as CoreMessage
import app.elsalor.messenger.core.common.model.MessageStatus as CoreStatus

// Robolectric, because the media path touches android.net.Uri.
@RunWith(RobolectricTestRunner::class)
class ChatThreadControllerTest {
    /**
     * Builds message i with id "m$i" and timestamp 1000·i, so a higher i is newer. Messages
     * without a poll carry one 👍 reaction from "peer", which the reaction test builds on.
     */
    private fun message(i: Int, text: String = "m$i", at: Long = 1_000L * i, expiresAt: Long? = null, poll: Poll? = null) =
        CoreMessage(
            id = "m$i", senderId = "peer", senderName = "Peer", text = text, timestamp = at,
            status = CoreStatus.Sent, isMine = false, expiresAt = expiresAt, poll = poll,
            reactions = if (poll == null) listOf(Reaction("👍", 1, listOf("peer"))) else emptyList(),
        )

    /** Anything the test does not answer fails, as a server would. */
    private val refusing: ChatRepository = Proxy.newProxyInstance(
        ChatRepository::class.java.classLoader, arrayOf(ChatRepository::class.java),
    ) { _, method, _ -> throw IOException("offline: ${method.name}") } as ChatRepository

    /** A thread held in memory, paged by id cursors, oldest first. */
    private open inner class Thread(val all: List<CoreMessage>, val pageSize: Int = 300) : ChatRepository by refusing {
        /**
         * Keeps toggleReaction and votePoll suspended until it is completed, so the optimistic
         * state can be read before the server call fails.
         */
        val serverGate = CompletableDeferred<Unit>()
        /**
         * Returns up to min(limit, pageSize) messages that end just before beforeId, or at the
         * newest message if beforeId is absent. afterId, aroundId and at are ignored. For example,
         * 330 messages with limit 50 and no cursor give indices 280 to 329, with hasOlder true
         * because start is 280.
         */
        override suspend fun getMessagePage(threadId: String, limit: Int, beforeId: String?, afterId: String?, aroundId: String?, at: Long?): ChatMessagePage {
            val end = beforeId?.let { id -> all.indexOfFirst { it.id == id } } ?: all.size
            val start = (end - minOf(limit, pageSize)).coerceAtLeast(0)
            return ChatMessagePage(all.subList(start, end), hasOlder = start > 0)
        }
        /**
         * Pins come only from the isPinned flag of the held messages.
         */
        override suspend fun getPinnedMessages(threadId: String) = all.filter { it.isPinned }
        override suspend fun getDisabledReactionEmojis(chatId: String) = emptyList<String>()
        /**
         * Fails only after the gate opens, so the rollback is observable as a separate step.
         */
        override suspend fun toggleReaction(messageId: String, emoji: String) { serverGate.await(); throw IOException("offline") }
        override suspend fun votePoll(pollId: String, selectedOptionIds: List<String>): Poll { serverGate.await(); throw IOException("offline") }
    }

    /**
     * Reads the current message list, or an empty list when the state holds no messages.
     */
    private fun ChatThreadController.messages() = uiState.value.messagesOrEmpty()

    @Test
    fun olderPagesKeepAWindowOfThreeHundredAndDropTheNewestIntoJumpedMode() = runTest(UnconfinedTestDispatcher()) {
        val controller = ChatThreadController("t", Thread((0 until 330).map { message(it) }), backgroundScope, currentUserId = "me")
        // The first page holds the newest 50.
        assertEquals("m280" to "m329", controller.messages().first().id to controller.messages().last().id)
        assertFalse(controller.isJumpedMode.value)

        // Eight older pages of 30 fit (290); the ninth passes 300, so the newest are dropped.
        repeat(8) { controller.loadOlderMessages() }
        // 50 from the first page plus 8 older pages of 30 gives 290, which is still under the 300
        // limit.
        assertEquals(290, controller.messages().size)
        assertFalse(controller.isJumpedMode.value)
        // The ninth page (m10 to m39) brings the total to 320, so the newest 20 (m310 to m329) are
        // dropped to get back to 300.
        controller.loadOlderMessages()
        val window = controller.messages()
        assertEquals(300, window.size)
        assertEquals("m10" to "m309", window.first().id to window.last().id)
        assertTrue(controller.isJumpedMode.value)
        // The last page started at index 10, so the server still reports older history.
        assertTrue(controller.hasOlderHistory.value)
    }

    @Test
    fun reactionAndPollVoteShowAtOnceAndRollBackWhenTheServerFails() = runTest(UnconfinedTestDispatcher()) {
        val scope = backgroundScope
        // Option a has 5 votes and b has 2, with 7 in total, and the current user's vote is on a.
        val poll = Poll("p", "Lunch?", listOf(PollOption("a", "Soup", 5), PollOption("b", "Salad", 2)), 7, listOf("a"), false, false, false)
        val server = Thread(listOf(message(1), message(2, poll = poll)))
        val controller = ChatThreadController("t", server, scope, currentUserId = "me")

        // The peer has already reacted with 👍, so toggling adds "me" to the same reaction: the
        // count goes from 1 to 2.
        controller.toggleReaction("m1", "👍")
        val reacted = controller.messages().first { it.id == "m1" }.reactions.single()
        assertEquals(2 to listOf("peer", "me"), reacted.count to reacted.userIds)
        // Moving the vote from a to b takes one vote off a (5 to 4) and adds one to b (2 to 3),
        // before the server answers.
        controller.votePoll("p", listOf("b"))
        val voted = controller.messages().first { it.id == "m2" }.poll!!
        assertEquals(listOf(4, 3), voted.options.map { it.voteCount })
        assertEquals(listOf("b"), voted.myVotes)

        // Opening the gate lets both calls throw, and the controller restores the reaction count
        // and the original poll.
        server.serverGate.complete(Unit)
        assertEquals(1, controller.messages().first { it.id == "m1" }.reactions.single().count)
        assertEquals(poll, controller.messages().first { it.id == "m2" }.poll)
    }

    @Test
    fun searchCollectsMatchesAcrossPagesAndCyclesThroughThem() = runTest(UnconfinedTestDispatcher()) {
        val scope = backgroundScope
        // Only indices where i % 100 == 7 contain "Hello", which gives five matches spread over
        // the 500 messages.
        val all = (0 until 500).map { message(it, text = if (it % 100 == 7) "Hello $it" else "m$it") }
        // With pageSize 200 the search has to fetch three pages (300 to 499, 100 to 299, 0 to 99)
        // to find every match.
        val controller = ChatThreadController("t", Thread(all, pageSize = 200), scope)
        controller.searchQuery.value = "hello"
        // The query is lower case and still matches "Hello", so matching ignores case. Virtual
        // time is advanced first so delayed search work can fire.
        advanceTimeBy(300)
        runCurrent()
        // Newest first, gathered from three pages of 200.
        assertEquals(listOf("m407", "m307", "m207", "m107", "m7"), controller.filteredMessages.value.map { it.messageId })
        assertEquals(0, controller.searchMatchIndex.value)
        // Going back from the first match wraps to the last, index 4 of five.
        controller.searchPrevious()
        assertEquals(4, controller.searchMatchIndex.value)
        controller.searchNext()
        assertEquals(0, controller.searchMatchIndex.value)
        // A blank query clears the results at once, with no time advanced: the index becomes -1
        // and the match list empties.
        controller.searchQuery.value = " "
        runCurrent()
        assertEquals(-1 to 0, controller.searchMatchIndex.value to controller.filteredMessages.value.size)
    }

    @Test
    fun disappearingMessagesTurnIntoTombstonesWhenTheirTimeRunsOut() = runTest(UnconfinedTestDispatcher()) {
        val scope = backgroundScope
        // Expiry is checked against the wall clock, so expiresAt values are built from real time
        // rather than virtual time.
        val now = System.currentTimeMillis()
        // Already expired and pinned, to show that an expired message is also taken out of the
        // pinned list.
        val pinnedExpired = message(1, expiresAt = now - 1_000).copy(isPinned = true)
        val controller = ChatThreadController("t", Thread(listOf(pinnedExpired, message(2, expiresAt = now + 50), message(3))), scope)
        val first = controller.messages().first()
        assertTrue(first.isExpiredNotice)
        assertEquals("", first.text)
        assertTrue(controller.uiState.value.pinnedMessagesOrEmpty().isEmpty())
        // m2 expires 50 ms after the controller starts, so it is still shown normally.
        assertFalse(controller.messages()[1].isExpiredNotice)

        // The real sleep moves the wall clock past m2's expiry. The virtual-time advance then lets
        // the controller's delayed expiry work run, while m3, with no expiresAt, stays as it is.
        java.lang.Thread.sleep(60)
        advanceTimeBy(5_001)
        assertEquals(listOf(true, true, false), controller.messages().map { it.isExpiredNotice })
    }

    @Test
    fun aFailedStickerStateLoadIsNotSavedOverTheStoredFavouritesAndRecents() = runTest(UnconfinedTestDispatcher()) {
        val stored = UserStickerState(recentStickerIds = listOf("r1"), favoriteStickerIds = listOf("f1"), usageCounts = mapOf("r1" to 3))
        val saved = mutableListOf<UserStickerState>()
        val server = object : Thread(listOf(message(1))) {
            // The first two loads throw and the third returns the stored state. The counter
            // decides which call sees which result.
            var loads = 0
            override suspend fun getUserStickerState() = if (loads++ < 2) throw IOException("offline") else stored
            override suspend fun updateUserStickerState(state: UserStickerState) { saved += state }
        }
        val controller = ChatThreadController("t", server, backgroundScope)
        // The picker's load fails and shows an empty state; a toggle whose own load fails saves nothing; the next
        // toggle starts from the stored state.
        assertEquals(UserStickerState(emptyList(), emptyList(), emptyMap()), controller.getUserStickerState())
        // This toggle makes the second load, which fails, so nothing may be saved.
        controller.toggleFavoriteSticker("s1")
        // This toggle makes the third load and gets the stored state, so s1 is appended after f1,
        // with recents and usage counts kept.
        controller.toggleFavoriteSticker("s1")
        assertEquals(listOf(stored.copy(favoriteStickerIds = listOf("f1", "s1"))), saved)
    }

    /**
     * Storage that reads as empty, fails every write with an IOException, and has no files to open
     * or import.
     */
    private class FailingStorage : OutboxStorage {
        override fun read() = emptyList<OutboxOperation>()
        override fun write(operations: List<OutboxOperation>) = throw IOException("disk full")
        override fun openFile(operation: OutboxOperation): InputStream? = null
        override fun removeFile(id: String) = Unit
        override suspend fun importFile(id: String, uri: android.net.Uri): OutboxFileInfo? = null
    }

    @Test
    fun outboxSendReportsStorageFailuresAndMediaNeedsAnOutbox() = runTest(UnconfinedTestDispatcher()) {
        val scope = backgroundScope
        val server = Thread(listOf(message(1)))
        val direct = ChatThreadController("t", server, scope)
        // A controller without an outbox refuses media and returns false.
        assertFalse(direct.submitMedia(android.net.Uri.EMPTY, "image/jpeg", null, null))

        // The deliver lambda is not expected to run, because queuing fails at the storage write
        // first.
        val outbox = ChatOutbox(FailingStorage(), scope, isCurrent = { true }, deliver = { _, _ -> throw IOException("unused") })
        val queued = ChatThreadController("t", server, scope, outbox = outbox)
        // The collector is launched before the send so it is already waiting on operationFailed
        // when the error is emitted.
        val failure = scope.launch { assertEquals(R.string.chat_outbox_storage_error, queued.operationFailed.first()) }
        // The failed write makes submitText return false and emit the storage error string.
        assertFalse(queued.submitText("hi", null, null, null))
        failure.join()
    }
}
