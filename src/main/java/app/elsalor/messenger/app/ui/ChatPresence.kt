/*
 * Resolves the single peer of a one-to-one chat and decides whether that peer is online; groups
 * and channels never have a peer. Presence checks an override map keyed by peer id before falling
 * back to a last-seen timestamp.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.model.SessionChat
import app.elsalor.messenger.data.auth.model.SessionChatMember
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

fun SessionChat.directPeer(): SessionChatMember? {
    if (isGroup || isChannel) return null
    return otherMembers?.firstOrNull()
}

fun SessionChat.directPeerId(): String? {
    if (isGroup || isChannel) return null
    return directPeer()?.id ?: otherUserIds.firstOrNull()
}

fun SessionChat.isDirectChatOnline(
    presenceOverrides: Map<String, Boolean> = emptyMap(),
    now: Instant = Instant.now(),
): Boolean {
    if (isGroup || isChannel) return false
    val peer = directPeer()
    val peerId = directPeerId()
    // An explicit presence override wins over the last-seen timestamp.
    peerId?.let { presenceOverrides[it] }?.let { return it }
    // The peer's own timestamp is used first, then the chat's.
    val lastSeenAt =
        peer?.lastSeenAtIso ?: lastSeenAtIso
        ?: return false
    // An unparsable timestamp means offline rather than an exception.
    val lastSeenInstant = runCatching { OffsetDateTime.parse(lastSeenAt).toInstant() }.getOrNull()
        ?: return false
    // Seen within the last five minutes counts as online.
    return Duration.between(lastSeenInstant, now).abs().toMinutes() <= 5
}
