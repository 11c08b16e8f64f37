package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.feature.chatlist.model.ChatItem

// Sample chats shown in the chat list preview.
private val ChatListPreviewData = listOf(
    ChatItem(
        id                     = "1",
        name                   = "Алиса",
        lastMessagePreview     = "Придешь сегодня вечером?",
        lastMessageTime        = "2 мин назад",
        unreadCount            = 3,
        isOutgoing             = true,
        senderName             = null,
        isCallPlannedForToday  = true,
    ),
    ChatItem(
        id                     = "2",
        name                   = "Команда Android",
        lastMessagePreview     = "Сборка прошла ✓",
        lastMessageTime        = "14:32",
        unreadCount            = 7,
        isOutgoing             = false,
        senderName             = "Боб",
        isPinned               = true,
    ),
    ChatItem(
        id                     = "3",
        name                   = "Боб",
        lastMessagePreview     = "Спасибо!",
        lastMessageTime        = "Вчера",
        unreadCount            = 0,
        isOutgoing             = true,
        senderName             = null,
    ),
    ChatItem(
        id                     = "4",
        name                   = "Команда дизайна",
        lastMessagePreview     = "Посмотрите новую ссылку Figma",
        lastMessageTime        = "Вчера",
        unreadCount            = 12,
        isOutgoing             = false,
        senderName             = "Маша",
    ),
    ChatItem(
        id                     = "5",
        name                   = "Карина",
        lastMessagePreview     = "Увидимся в понедельник!",
        lastMessageTime        = "Понедельник",
        unreadCount            = 0,
        isOutgoing             = false,
        senderName             = null,
    ),
    ChatItem(
        id                     = "6",
        name                   = "Дмитрий",
        lastMessagePreview     = "Запрос готов к проверке",
        lastMessageTime        = "Понедельник",
        unreadCount            = 1,
        isOutgoing             = true,
        senderName             = null,
    ),
    ChatItem(
        id                     = "7",
        name                   = "Канал релизов",
        lastMessagePreview     = "v2.4.0 уже доступна 🚀",
        lastMessageTime        = "Вт",
        unreadCount            = 0,
        isOutgoing             = false,
        senderName             = "CI Bot",
    ),
)
