/*
 * Sealed set of app destinations: screens without arguments are data objects, and routes that need
 * an id or link carry it as data-class fields, so routes with equal arguments compare equal.
 */
package app.elsalor.messenger.core.navigation

sealed interface AppRoute {
    data object Auth : AppRoute
    data object Profile : AppRoute
    data object ChatList : AppRoute
    data object Settings : AppRoute
    data object Language : AppRoute
    data object Security : AppRoute
    data object Appearance : AppRoute
    data object NotificationsSettings : AppRoute
    data object CacheSettings : AppRoute
    data object Calls : AppRoute
    data object Contacts : AppRoute
    data object Archive : AppRoute
    data object Files : AppRoute
    data object Sessions : AppRoute
    data object AccountDeletion : AppRoute
    data object Privacy : AppRoute
    data class EntityLink(val url: String) : AppRoute
    /**
     * Chat, ScheduledChat and ChatProfile have the same shape: only chatId is required, and title
     * falls back to a fixed default when omitted.
     */
    data class Chat(
        val chatId: String,
        val title: String = "Открытый чат",
    ) : AppRoute
    data class ScheduledChat(
        val chatId: String,
        val title: String = "Открытый чат",
    ) : AppRoute
    data class ChatProfile(
        val chatId: String,
        val title: String = "Открытый чат",
    ) : AppRoute
    /**
     * Only roomId is required; chatId defaults to empty, callType to "audio", and callInstanceId
     * stays null unless passed.
     */
    data class GroupCall(
        val roomId: String,
        val chatId: String = "",
        val callType: String = "audio",
        val callInstanceId: String? = null,
    ) : AppRoute
    data class ChannelPreview(
        val channelId: String,
        val title: String = "Предпросмотр канала",
    ) : AppRoute
}
