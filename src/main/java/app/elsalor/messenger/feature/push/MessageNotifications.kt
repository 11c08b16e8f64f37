package app.elsalor.messenger.feature.push

import android.app.NotificationManager
import android.content.Context

/**
 * Message notifications are posted with a per-chat tag and id, so a chat's alert can be replaced
 * or removed on its own. The chat on screen is remembered here, and gets no alerts while it is.
 */
object MessageNotifications {
    @Volatile
    private var activeChatId: String? = null

    fun notificationTag(chatId: String): String = "chat:$chatId"

    fun notificationId(chatId: String): Int = notificationTag(chatId).hashCode()

    /** Marks [chatId] as the chat on screen and removes its alert. */
    fun setActiveChat(context: Context, chatId: String) {
        synchronized(this) { activeChatId = chatId }
        cancel(context, chatId)
    }

    /** Clears the active chat only when it is still [chatId], so a newer chat stays active. */
    fun clearActiveChat(context: Context, chatId: String) {
        synchronized(this) {
            if (activeChatId == chatId) activeChatId = null
        }
    }

    fun isActiveChat(context: Context, chatId: String): Boolean = activeChatId == chatId

    fun cancel(context: Context, chatId: String) {
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(notificationTag(chatId), notificationId(chatId))
    }
}
