/*
 * Supplies a fixed in-memory list of three sample ChatItem rows that set only the required fields,
 * leaving every optional flag at its default.
 */
package app.elsalor.messenger.feature.chatlist.model

object ChatItemPreviewData {

    /**
     * Timestamps are ready-made display strings rather than parsed times, and the entries cover
     * both zero and non-zero unread counts and both online states.
     */
    val sampleChats: List<ChatItem> = listOf(
        ChatItem(
            id = "1",
            name = "Алиса",
            preview = "Придешь сегодня вечером?",
            timestamp = "2 мин назад",
            unreadCount = 3,
            isOnline = true,
            lastMessageSender = null,
        ),
        ChatItem(
            id = "2",
            name = "Команда Android",
            preview = "Сборка прошла ✓",
            timestamp = "Вчера",
            unreadCount = 0,
            isOnline = false,
            lastMessageSender = "Боб",
        ),
        ChatItem(
            id = "3",
            name = "Боб",
            preview = "Спасибо!",
            timestamp = "Понедельник",
            unreadCount = 1,
            isOnline = false,
            lastMessageSender = null,
        ),
    )
}
