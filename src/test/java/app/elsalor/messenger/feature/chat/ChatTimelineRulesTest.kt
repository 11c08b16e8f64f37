/*
 * Tests timeline helpers in isolation. The snapshot journal replays local edits and deletes over
 * an older server snapshot; list items interleave service events with messages under day dividers
 * and can be looked up by message id; and poll input is normalized into a question with distinct
 * options.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.core.common.model.ChatServiceEvent
import app.elsalor.messenger.feature.chat.model.ChatListItem
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus
import app.elsalor.messenger.feature.chat.model.toChatListItems
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatTimelineRulesTest {
    /**
     * All messages come from one sender "u" and are not the user's own. The status defaults to
     * Sent so tests can raise or lower it.
     */
    private fun msg(id: String, at: Long, text: String = id, status: MessageStatus = MessageStatus.Sent) =
        ChatMessage(id = id, senderId = "u", senderName = "U", text = text, timestamp = at, status = status, isMine = false)

    /**
     * Midnight UTC of a fixed day in epoch milliseconds. Timestamps are built as offsets from it
     * in hours.
     */
    private val day1 = LocalDate.of(2026, 3, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    private val hour = 3_600_000L

    @Test
    fun journalReplaysLocalChangesOverAnOlderSnapshot() {
        val journal = ChatSnapshotJournal()
        // The checkpoint is taken before any change, so replay from it applies every recorded
        // change.
        val since = journal.checkpoint()
        journal.record { list -> updateChatMessage(list, "a") { it.copy(text = "edited", isEdited = true) } }
        journal.delete("b")
        // Exists only in the current list, not in the snapshot, and is still expected after
        // replay.
        val pending = msg("x", 9, status = MessageStatus.Sending)
        val replayed = journal.replay(
            snapshot = listOf(msg("a", 1), msg("b", 2), msg("c", 3)),
            since = since,
            current = listOf(msg("c", 3, status = MessageStatus.Read), pending),
        )
        // b's deletion is applied over the snapshot, and the pending x is added after the
        // snapshot's messages.
        assertEquals(listOf("a", "c", "x"), replayed.map { it.id })
        assertEquals("edited", replayed[0].text)
        // the more advanced status seen locally survives the older snapshot
        assertEquals(MessageStatus.Read, replayed[1].status)
    }

    @Test
    fun chatListItemsInterleaveServiceEventsUnderDayDividers() {
        // At 11:00 on day1, between m1 (10:00 the same day) and m2 (09:00 the next day, 33 h after
        // midnight).
        val event = ChatServiceEvent(id = "e1", type = "member_joined", actorId = "u2", actorName = "Ann", timestamp = day1 + 11 * hour)
        val items = listOf(msg("m1", day1 + 10 * hour), msg("m2", day1 + 33 * hour))
            .toChatListItems(locale = Locale.US, zone = ZoneOffset.UTC, today = LocalDate.of(2026, 3, 5), serviceEvents = listOf(event))
        assertEquals(
            listOf(ChatListItem.DateDivider::class, ChatListItem.Message::class, ChatListItem.ServiceEvent::class, ChatListItem.DateDivider::class, ChatListItem.Message::class),
            items.map { it::class },
        )
        assertEquals(listOf("msg-m1", "event-e1", "msg-m2"), items.filterNot { it is ChatListItem.DateDivider }.map { it.key })
        // Service events are not found by message lookup, even when given the event's id.
        assertEquals(-1, listItemIndexOfMessage(items, "e1"))
        // m2 comes after the first divider, m1, the event and the second divider, so its index is
        // 4.
        assertEquals(4, listItemIndexOfMessage(items, "m2"))
    }

    @Test
    fun pollNeedsAQuestionAndTwoDistinctOptions() {
        assertEquals(null, normalizedPoll("  ", listOf("a", "b")))
        // After trimming and dropping blanks only "a" is left, and fewer than two distinct options
        // gives null.
        assertEquals(null, normalizedPoll("Q", listOf("a", " a ", "")))
        // Question and options are trimmed, the blank is dropped and the second "a" is removed,
        // keeping first-seen order.
        assertEquals("Q" to listOf("a", "b"), normalizedPoll(" Q ", listOf(" a", "", "b ", "a")))
    }
}
