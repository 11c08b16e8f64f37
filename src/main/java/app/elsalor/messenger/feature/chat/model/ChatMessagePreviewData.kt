/*
 * Builds a fixed sample conversation of ChatMessage values, with every timestamp taken as an
 * offset from one clock reading. This keeps the messages in the same order and spacing whenever
 * the object is first used. Several senders speak in turn. Older messages are all Read, and the
 * newest outgoing ones move through Delivered, Sent and Sending. The two helpers turn minute and
 * day offsets into epoch milliseconds, and sampleMessages is built from them once.
 */
package app.elsalor.messenger.feature.chat.model

/**
 * As a Kotlin object this is set up once, on first access, so every timestamp is fixed from that
 * moment on.
 */
object ChatMessagePreviewData {
    /**
     * Read once and never updated. Every message time is measured back from this value, which
     * stays behind real time the longer the process runs.
     */
    private val now = System.currentTimeMillis()

    /**
     * Multiplies in Long, so large offsets cannot overflow Int; ago(180) is now minus 10_800_000,
     * three hours earlier.
     */
    private fun ago(minutes: Long) = now - minutes * 60_000L
    /**
     * Counts whole 24-hour blocks rather than calendar days; daysAgo(2) is now minus 172_800_000.
     */
    private fun daysAgo(days: Long) = now - days * 86_400_000L

    /**
     * Timestamps never decrease along the list; unset fields take ChatMessage defaults. Outgoing messages use senderId "me",
     * and the last two cover the Sent and Sending states.
     */
    val sampleMessages = listOf(
        ChatMessage(
            id = "msg-1",
            senderId = "alice",
            senderName = "Alice",
            text = "Hey everyone! Ready for the sprint review?",
            timestamp = daysAgo(2),
            status = MessageStatus.Read,
            isMine = false
        ),
        ChatMessage(
            id = "msg-2",
            senderId = "bob",
            senderName = "Bob",
            text = "Almost! Just finishing up the last PR.",
            timestamp = daysAgo(2),
            status = MessageStatus.Read,
            isMine = false
        ),
        ChatMessage(
            id = "msg-3",
            senderId = "me",
            senderName = "Вы",
            text = "Same here, working on the chat model layer.",
            timestamp = daysAgo(2),
            status = MessageStatus.Read,
            isMine = true
        ),
        ChatMessage(
            id = "msg-4",
            senderId = "carol",
            senderName = "Carol",
            text = "Nice! How is it going so far?",
            timestamp = daysAgo(1),
            status = MessageStatus.Read,
            isMine = false
        ),
        ChatMessage(
            id = "msg-5",
            senderId = "alice",
            senderName = "Alice",
            text = "The designs look solid, Dana did a great job.",
            timestamp = daysAgo(1),
            status = MessageStatus.Read,
            isMine = false
        ),
        ChatMessage(
            id = "msg-6",
            senderId = "me",
            senderName = "Вы",
            text = "Согласен. Почти закончил модель и данные предпросмотра.",
            timestamp = daysAgo(1),
            status = MessageStatus.Read,
            isMine = true
        ),
        ChatMessage(
            id = "msg-7",
            senderId = "bob",
            senderName = "Bob",
            text = "Что дальше после модели?",
            timestamp = ago(180),
            status = MessageStatus.Read,
            isMine = false
        ),
        ChatMessage(
            id = "msg-8",
            senderId = "me",
            senderName = "Вы",
            text = "ChatScreen с ElsalorChatBubble и композером.",
            timestamp = ago(175),
            status = MessageStatus.Read,
            isMine = true
        ),
        ChatMessage(
            id = "msg-9",
            senderId = "carol",
            senderName = "Carol",
            text = "Ты используешь компоненты дизайн-системы напрямую?",
            timestamp = ago(120),
            status = MessageStatus.Read,
            isMine = false
        ),
        ChatMessage(
            id = "msg-10",
            senderId = "alice",
            senderName = "Alice",
            text = "ElsalorChatBubble поддерживает исходящий, входящий и системный стили 👌",
            timestamp = ago(90),
            status = MessageStatus.Read,
            isMine = false
        ),
        ChatMessage(
            id = "msg-11",
            senderId = "me",
            senderName = "Вы",
            text = "Да, именно. MessageStatus напрямую сопоставляется с галочками в пузыре.",
            timestamp = ago(60),
            status = MessageStatus.Delivered,
            isMine = true
        ),
        ChatMessage(
            id = "msg-12",
            senderId = "bob",
            senderName = "Bob",
            text = "Отлично. Отметь меня в PR, когда он появится.",
            timestamp = ago(30),
            status = MessageStatus.Read,
            isMine = false
        ),
        ChatMessage(
            id = "msg-13",
            senderId = "me",
            senderName = "Вы",
            text = "Сделаю 👍",
            timestamp = ago(5),
            status = MessageStatus.Sent,
            isMine = true
        ),
        ChatMessage(
            id = "msg-14",
            senderId = "me",
            senderName = "Вы",
            text = "Отправляю скриншот…",
            timestamp = now,
            status = MessageStatus.Sending,
            isMine = true
        )
    )
}
