/*
 * Produces a fixed AuthenticatedSession for local demo use, with one signed-in user, four member
 * profiles and four chats: a direct chat with a last message, a group, a direct chat with no
 * messages, and a channel. Every timestamp is derived from the single captured instant by three
 * private helpers that subtract minutes, hours or days and format the result with
 * OffsetDateTime.toString. Because everything is computed from one value, passing a fixed now
 * gives repeatable output. The default takes the current UTC time with nanoseconds cleared, so the
 * ISO strings have no fractional seconds.
 */
package app.elsalor.messenger.app.session

import app.elsalor.messenger.data.auth.model.AuthenticatedSession
import app.elsalor.messenger.data.auth.model.SessionChat
import app.elsalor.messenger.data.auth.model.SessionChatMember
import app.elsalor.messenger.data.auth.model.SessionE2eeState
import app.elsalor.messenger.data.auth.model.SessionLastMessage
import app.elsalor.messenger.data.auth.model.SessionRealtimeConfig
import app.elsalor.messenger.data.auth.model.SessionUser

import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Builds a local demo session with sample chats whose timestamps are relative to [now].
 */
fun createDemoAuthenticatedSession(
    now: OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC).withNano(0),
): AuthenticatedSession {
    // The signed-in account. Its id is reused as the sender of the channel's last message, so the
    // channel reads as posted by this user. Password, key backup and backup-setup flags are all
    // false.
    val me = SessionUser(
        id = "demo-me",
        username = "demo",
        displayName = "Демо-пользователь",
        avatar = "🧪",
        bio = "Локальная debug-сессия для проверки оболочки приложения.",
        phone = "+7 999 000-00-00",
        email = "demo@localhost",
        quickReactionEmoji = "❤️",
        hasPassword = false,
        hasKeyBackup = false,
        authProvider = "demo",
        keyBackupType = "account_password",
        needsE2eeBackupSetup = false,
        hasE2eePublicKey = false,
    )

    // Last seen 2 minutes before now, while her chat's last message is 4 minutes old. Her presence
    // is therefore newer than the message. The direct chat copies this lastSeenAtIso so the member
    // and the chat show the same value.
    val alice = SessionChatMember(
        id = "demo-alice",
        username = "alice",
        displayName = "Alice Quinn",
        avatar = "🙂",
        lastSeenAtIso = minutesAgo(now, 2),
    )
    // Last seen 12 minutes ago. She sends the group's last message at 18 minutes ago, which keeps
    // that message older than her presence.
    val olivia = SessionChatMember(
        id = "demo-olivia",
        username = "olivia",
        displayName = "Olivia Hart",
        avatar = "🚀",
        lastSeenAtIso = minutesAgo(now, 12),
    )
    // Appears only as a group member, next to Olivia, and is never the sender of any message.
    val max = SessionChatMember(
        id = "demo-max",
        username = "max",
        displayName = "Max Rivera",
        avatar = "🔥",
        lastSeenAtIso = minutesAgo(now, 30),
    )
    // Last seen 5 hours ago. His direct chat has lastMessage set to null, which covers a chat that
    // exists but holds no messages.
    val nikita = SessionChatMember(
        id = "demo-nikita",
        username = "nikita",
        displayName = "Nikita Sokolov",
        avatar = "🎧",
        lastSeenAtIso = hoursAgo(now, 5),
    )

    // The formatted now, used as serverTimeIso; no chat uses it as a creation time. For example,
    // with now at 12:00Z, Alice's lastSeen is 11:58Z, the group message is 11:42Z and the channel
    // message is 10:00Z.
    val createdAtIso = now.toString()

    // serverTimeIso is now itself, and every other timestamp in the session is earlier than
    // it.
    return AuthenticatedSession(
        token = "demo-local-token",
        contractsVersion = "demo-local",
        serverTimeIso = createdAtIso,
        user = me,
        chats = listOf(
            SessionChat(
                id = "demo-direct-alice",
                name = alice.displayName,
                avatar = alice.avatar,
                isPinned = false,
                notificationsEnabled = true,
                isGroup = false,
                isChannel = false,
                chatType = "direct",
                otherMembers = listOf(alice),
                lastMessage = SessionLastMessage(
                    text = "Проверишь последнюю сборку Android-оболочки?",
                    iv = null,
                    timeIso = minutesAgo(now, 4),
                    senderId = alice.id,
                    mediaUrl = null,
                    mediaType = null,
                ),
                unreadCount = 2,
                createdAtIso = daysAgo(now, 4),
                lastSeenAtIso = alice.lastSeenAtIso,
                username = alice.username,
            ),
            SessionChat(
                id = "demo-group-product",
                name = "Команда продукта",
                avatar = "👥",
                isPinned = true,
                notificationsEnabled = true,
                isGroup = true,
                isChannel = false,
                chatType = "group",
                otherMembers = listOf(olivia, max),
                lastMessage = SessionLastMessage(
                    text = "Я отправил финальный QA-чеклист в обсуждение.",
                    iv = null,
                    timeIso = minutesAgo(now, 18),
                    senderId = olivia.id,
                    mediaUrl = null,
                    mediaType = null,
                ),
                unreadCount = 0,
                createdAtIso = daysAgo(now, 12),
                lastSeenAtIso = null,
                username = null,
                description = "Рабочая группа для планирования релизов, QA и Android-native задач.",
            ),
            SessionChat(
                id = "demo-direct-nikita",
                name = nikita.displayName,
                avatar = nikita.avatar,
                isPinned = false,
                notificationsEnabled = true,
                isGroup = false,
                isChannel = false,
                chatType = "direct",
                otherMembers = listOf(nikita),
                lastMessage = null,
                unreadCount = 0,
                createdAtIso = daysAgo(now, 1),
                lastSeenAtIso = nikita.lastSeenAtIso,
                username = nikita.username,
            ),
            SessionChat(
                id = "demo-channel-updates",
                name = "Заметки о релизах",
                avatar = "📢",
                isPinned = false,
                notificationsEnabled = false,
                isGroup = false,
                isChannel = true,
                chatType = "channel",
                otherMembers = emptyList(),
                lastMessage = SessionLastMessage(
                    text = "Dev-сборка готова к быстрой проверке.",
                    iv = null,
                    timeIso = hoursAgo(now, 2),
                    senderId = me.id,
                    mediaUrl = null,
                    mediaType = null,
                ),
                unreadCount = 1,
                createdAtIso = daysAgo(now, 20),
                lastSeenAtIso = null,
                username = null,
                description = "Короткие обновления о сборках, релизах и статусе публикации.",
                discussionTitle = "Чат заметок о релизах",
            ),
        ),
        e2ee = SessionE2eeState(
            null,
            null,
            hasKeyBackup = false,
            keyBackupType = "account_password",
            hasKeys = true,
        ),
        realtime = SessionRealtimeConfig(
            socketAuth = "bearer_preferred",
            legacyRegisterEvent = "register",
            pendingCallEvent = "call:pending:get",
        ),
    )
}

/**
 * minusMinutes keeps the offset of now, so a UTC instant yields a string ending in Z. A negative
 * count would move the time forward instead of back.
 */
private fun minutesAgo(now: OffsetDateTime, minutes: Long): String {
    return now.minusMinutes(minutes).toString()
}

/**
 * Same pattern as minutesAgo, at hour granularity. It is used for Nikita's presence and for the
 * channel message, both older than any minute-based value.
 */
private fun hoursAgo(now: OffsetDateTime, hours: Long): String {
    return now.minusHours(hours).toString()
}

/**
 * Because OffsetDateTime has a fixed offset, subtracting days never shifts the time of day. Chat
 * creation times of 1, 4, 12 and 20 days ago all share now's clock time.
 */
private fun daysAgo(now: OffsetDateTime, days: Long): String {
    return now.minusDays(days).toString()
}
