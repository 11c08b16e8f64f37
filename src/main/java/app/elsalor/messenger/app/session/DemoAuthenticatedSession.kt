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
    // The current user, whose id is reused as the senderId of the channel's last message.
    val me = SessionUser(
        id = "demo-me",
        username = "demo",
        displayName = "Демо-пользователь",
        avatar = "🧪",
        bio = "Локальная debug-сессия для проверки оболочки приложения.",
        phone = "+7 999 000-00-00",
        email = "demo@localhost",
        statusEmoji = "❤️",
        requires2fa = false,
        passwordAuthEnabled = false,
        authProvider = "demo",
        setupState = "account_password",
        avaOverlayEnabled = false,
        allowVoiceCalls = true,
    )

    // Each direct chat reuses its member's lastSeenAtIso and username, so the chat and the member
    // always hold the same strings. Group and channel chats pass null for both instead.
    val alice = SessionChatMember(
        id = "demo-alice",
        username = "alice",
        displayName = "Alice Quinn",
        avatar = "🙂",
        lastSeenAtIso = minutesAgo(now, 2),
    )
    val olivia = SessionChatMember(
        id = "demo-olivia",
        username = "olivia",
        displayName = "Olivia Hart",
        avatar = "🚀",
        lastSeenAtIso = minutesAgo(now, 12),
    )
    val max = SessionChatMember(
        id = "demo-max",
        username = "max",
        displayName = "Max Rivera",
        avatar = "🔥",
        lastSeenAtIso = minutesAgo(now, 30),
    )
    val nikita = SessionChatMember(
        id = "demo-nikita",
        username = "nikita",
        displayName = "Nikita Sokolov",
        avatar = "🎧",
        lastSeenAtIso = hoursAgo(now, 5),
    )

    // OffsetDateTime.toString prints the shortest ISO-8601 form. With nanos at zero it gives
    // 10:15:30Z, but only 10:15Z when seconds are also zero, so readers of these strings must
    // accept both forms.
    val createdAtIso = now.toString()

    // authenticatedAtIso is now itself, and every other timestamp in the session is earlier than
    // it.
    return AuthenticatedSession(
        deviceToken = "demo-local-token",
        sessionId = "demo-local",
        authenticatedAtIso = createdAtIso,
        me = me,
        chats = listOf(
            SessionChat(
                id = "demo-direct-alice",
                title = alice.displayName,
                avatar = alice.avatar,
                isPinned = false,
                isMuted = false,
                kind = "direct",
                members = listOf(alice),
                lastMessage = SessionLastMessage(
                    body = "Проверишь последнюю сборку Android-оболочки?",
                    createdAtIso = minutesAgo(now, 4),
                    senderId = alice.id,
                ),
                unreadCount = 2,
                updatedAtIso = daysAgo(now, 4),
                lastSeenAtIso = alice.lastSeenAtIso,
                username = alice.username,
                endToEndEncrypted = true,
                canMessage = true,
            ),
            SessionChat(
                id = "demo-group-product",
                title = "Команда продукта",
                avatar = "👥",
                isPinned = true,
                isMuted = false,
                kind = "group",
                members = listOf(olivia, max),
                lastMessage = SessionLastMessage(
                    body = "Я отправил финальный QA-чеклист в обсуждение.",
                    createdAtIso = minutesAgo(now, 18),
                    senderId = olivia.id,
                ),
                unreadCount = 0,
                updatedAtIso = daysAgo(now, 12),
                lastSeenAtIso = null,
                username = null,
                endToEndEncrypted = false,
                canMessage = true,
                description = "Рабочая группа для планирования релизов, QA и Android-native задач.",
            ),
            SessionChat(
                id = "demo-direct-nikita",
                title = nikita.displayName,
                avatar = nikita.avatar,
                isPinned = false,
                isMuted = false,
                kind = "direct",
                members = listOf(nikita),
                lastMessage = null,
                unreadCount = 0,
                updatedAtIso = daysAgo(now, 1),
                lastSeenAtIso = nikita.lastSeenAtIso,
                username = nikita.username,
                endToEndEncrypted = false,
                canMessage = true,
            ),
            SessionChat(
                id = "demo-channel-updates",
                title = "Заметки о релизах",
                avatar = "📢",
                isPinned = false,
                isMuted = true,
                kind = "channel",
                members = emptyList(),
                lastMessage = SessionLastMessage(
                    body = "Dev-сборка готова к быстрой проверке.",
                    createdAtIso = hoursAgo(now, 2),
                    senderId = me.id,
                ),
                unreadCount = 1,
                updatedAtIso = daysAgo(now, 20),
                lastSeenAtIso = null,
                username = null,
                endToEndEncrypted = false,
                canMessage = true,
                description = "Короткие обновления о сборках, релизах и статусе публикации.",
                canShowChannelPostAuthorToggle = true,
                channelPostAuthorNameVisible = true,
                publicChannelTitle = "Чат заметок о релизах",
            ),
        ),
        e2ee = SessionE2eeState(
            null,
            null,
            enabled = false,
            setupState = "account_password",
            canEncrypt = true,
        ),
        realtime = SessionRealtimeConfig(
            authMode = "bearer_preferred",
            deviceRegisterEventName = "register",
            pendingCallsEventName = "call:pending:get",
        ),
    )
}

/**
 * Subtracts from now, so the result keeps now's offset and nanos, and crossing midnight moves the
 * date back. With now at 00:03Z, minutesAgo(now, 4) gives 23:59Z on the previous day.
 */
private fun minutesAgo(now: OffsetDateTime, minutes: Long): String {
    return now.minusMinutes(minutes).toString()
}

/**
 * Works like minutesAgo, in whole hours. With now at 01:00Z, hoursAgo(now, 2) gives 23:00Z on the
 * previous day.
 */
private fun hoursAgo(now: OffsetDateTime, hours: Long): String {
    return now.minusHours(hours).toString()
}

/**
 * Keeps now's time of day and offset while moving back whole calendar days. With now at 12:00Z,
 * daysAgo(now, 1) gives 12:00Z on the previous day.
 */
private fun daysAgo(now: OffsetDateTime, days: Long): String {
    return now.minusDays(days).toString()
}
