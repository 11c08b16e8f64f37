/*
 * Keeps an ordered log of list transforms, each tagged with a rising revision, and a bounded set
 * of deleted ids, so a fresher snapshot can be brought up to date with local edits. checkpoint
 * clears the log and returns the revision to pass later as since. replay applies only newer
 * transforms, drops deleted ids, keeps the more advanced status and merges messages still sending.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus

import kotlin.collections.ArrayDeque

internal class ChatSnapshotJournal {
    private data class Mutation(val revision: Long, val transform: (List<ChatMessage>) -> List<ChatMessage>)

    private val mutations = ArrayDeque<Mutation>()
    private val deleted = LinkedHashSet<String>()
    var revision = 0L
        private set

    // Highest revision dropped from the bounded history; replays from before it are impossible.
    private var discardedThrough = 0L

    fun record(transform: (List<ChatMessage>) -> List<ChatMessage>) {
        revision += 1L
        mutations.addLast(Mutation(revision, transform))
        // At 1,001 entries the oldest is dropped; after 1,001 records discardedThrough is 1, so
        // replay with since 0 fails.
        if (mutations.size > 1_000) {
            discardedThrough = mutations.removeFirst().revision
        }
    }

    fun delete(id: String) {
        deleted += id
        // LinkedHashSet keeps insertion order, so the oldest deletion is evicted first.
        if (deleted.size > 2_000) {
            deleted.remove(deleted.first())
        }
        record { messages -> messages.filterNot { it.id == id } }
    }

    fun isDeleted(id: String): Boolean = id in deleted

    fun restore(id: String) {
        // The removal transform recorded by delete stays in the log, so replay still filters this
        // id out.
        deleted -= id
    }

    fun checkpoint(): Long {
        mutations.clear()
        // After this, replay works only from the returned revision or later.
        discardedThrough = revision
        return revision
    }

    // Re-applies mutations newer than [since] to the snapshot, keeps the more advanced status
    // from the current list and merges in messages still being sent.
    fun replay(
        snapshot: List<ChatMessage>,
        since: Long,
        current: List<ChatMessage>,
    ): List<ChatMessage> {
        if (since < discardedThrough) error("History changed too much; reload required")
        val replayed = mutations
            .filter { it.revision > since }
            .fold(snapshot) { messages, mutation -> mutation.transform(messages) }
        val currentById = current.associateBy { it.id }
        val surviving = replayed
            .filter { it.id !in deleted }
            .map { message ->
                currentById[message.id]
                    ?.takeIf { it.status.ordinal > message.status.ordinal }
                    ?.let { message.copy(status = it.status) } ?: message
            }
        val pending = current.filter { it.status == MessageStatus.Sending && it.id !in deleted }
        return reconcileChatMessages(surviving, pending)
    }
}
