package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.model.SessionChat
import app.elsalor.messenger.data.auth.model.SessionChatMember

import java.time.Instant

/**
 * The one other member of a direct chat (the call peer), or null for groups, channels, or members not
 * loaded.
 */
fun SessionChat.directPeer(): SessionChatMember? =
    if (isGroup || isChannel) null else otherMembers?.firstOrNull()

/** The user id of the direct-chat peer, preferring the member record and falling back to the slot list. */
fun SessionChat.directPeerId(): String? =
    if (isGroup || isChannel) null else (directPeer()?.id ?: otherUserIds.firstOrNull())

/** Whether this single‑peer direct chat's peer is currently live-online; groups and channels are always false. */
fun SessionChat.isDirectChatOnline(
    presenceOverrides: Map<String, Boolean> = emptyMap(),
    now: java.time.Instant = java.time.Instant.now(),
): Boolean {
    // Groups and channels stop here, before any peer lookup.
    if (isGroup || isChannel) return false
    // Only an explicit true override counts; no peer id, no entry or a false entry all give false.
    return directPeerId()?.let { presenceOverrides[it] } == true
}
