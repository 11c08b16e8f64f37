/*
 * Holds the main screen's navigation as Compose state: the current route, whether the last move
 * counts as forward, and one-shot requests to scroll to, reply to or search in a chat. Every route
 * change goes through setRoute, which compares fixed route ordinals to set isForward and drops a
 * pending search unless the new route is that search's chat. Back targets are fixed per route,
 * except that a chat returns to the archive or files screen it was opened from. Screens read the
 * pending requests and clear them through the consume methods.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.core.navigation.RootDestination

class MainShellState(
    initialRoute: AppRoute = AppRoute.ChatList,
) {
    var currentRoute by mutableStateOf(initialRoute)
        private set
    /**
     * True when the last change moved to a route whose ordinal is at least that of the previous
     * route.
     */
    var isForward by mutableStateOf(true)
        private set
    var pendingScrollToMessageId by mutableStateOf<String?>(null)
        private set
    /** Чат, к которому относится `pendingScrollToMessageId` (null = любой). */
    private var pendingScrollChatId: String? = null

    /** id цели прокрутки, только если она относится к чату [chatId]; иначе null. */
    fun scrollTarget(chatId: String): String? =
        if (pendingScrollChatId == null || pendingScrollChatId == chatId) pendingScrollToMessageId else null

    var pendingSearchChatId by mutableStateOf<String?>(null)
        private set

    fun consumeSearchRequest() { pendingSearchChatId = null }
    /**
     * Set only by goBackToChatWith; cleared by openRoot, openChat, goBack and
     * consumeReplyToMessage.
     */
    var pendingReplyToMessageId by mutableStateOf<String?>(null)
        private set

    /**
     * Where Back from a Chat leads; openChat sets it, and navigate to a chat resets it to
     * ChatList.
     */
    private var chatReturnRoute: AppRoute = AppRoute.ChatList

    /**
     * True for exactly the routes that goBack maps to another route; ChatList, Calls, Contacts,
     * Settings and Auth fall into goBack's else branch and stay where they are.
     */
    val canGoBack: Boolean
        get() = currentRoute in listOf(AppRoute.Archive, AppRoute.Files, AppRoute.Sessions, AppRoute.AccountDeletion) ||
            currentRoute is AppRoute.EntityLink ||
            currentRoute is AppRoute.Chat ||
            currentRoute is AppRoute.ChatProfile ||
            currentRoute is AppRoute.ScheduledChat ||
            currentRoute is AppRoute.ChannelPreview ||
            currentRoute is AppRoute.GroupCall ||
            currentRoute == AppRoute.Profile ||
            currentRoute == AppRoute.Security ||
            currentRoute == AppRoute.Privacy ||
            currentRoute == AppRoute.CacheSettings ||
            currentRoute == AppRoute.NotificationsSettings ||
            currentRoute == AppRoute.Appearance ||
            currentRoute == AppRoute.Language

    val showsBottomBar: Boolean
        get() = currentRoute !in listOf(AppRoute.Sessions, AppRoute.AccountDeletion, AppRoute.Files) &&
            currentRoute !is AppRoute.EntityLink &&
            currentRoute !is AppRoute.Chat &&
            currentRoute !is AppRoute.ChatProfile &&
            currentRoute !is AppRoute.ChannelPreview &&
            currentRoute !is AppRoute.GroupCall

    /** Position of a route on the navigation axis: a move to a route with a greater or equal
     * ordinal counts as forward, otherwise as back. */
    private fun routeOrdinal(route: AppRoute): Int = when (route) {
        // Pre-Main sign-in: ordinal -1 so any push from it counts as forward.
        AppRoute.Auth -> -1
        // Resulting ordinals: ChatList 0, Archive 1, Files 2, chat-level routes 5 or 6, Calls 10,
        // Contacts 20, Settings 30, its subscreens and Sessions 35, Privacy 36, AccountDeletion
        // 37.
        AppRoute.Archive -> 1
        AppRoute.Files -> 2
        AppRoute.Sessions -> CHAT_LEVEL + 30
        AppRoute.AccountDeletion -> CHAT_LEVEL + 32
        AppRoute.ChatList -> 0
        is AppRoute.Chat -> CHAT_LEVEL
        is AppRoute.ChatProfile -> CHAT_LEVEL + 1
        is AppRoute.ScheduledChat -> CHAT_LEVEL + 1
        is AppRoute.EntityLink -> CHAT_LEVEL
        is AppRoute.ChannelPreview -> CHAT_LEVEL
        is AppRoute.GroupCall -> CHAT_LEVEL
        AppRoute.Calls -> 10
        AppRoute.Contacts -> 20
        AppRoute.Settings -> SETTINGS_LEVEL
        AppRoute.NotificationsSettings,
        AppRoute.Appearance,
        AppRoute.Language,
        AppRoute.Profile,
        AppRoute.Security,
        AppRoute.CacheSettings,
        -> SETTINGS_LEVEL + 5
        // One above Security (35), so Security to Privacy counts as forward and the reverse as
        // back.
        AppRoute.Privacy -> SETTINGS_LEVEL + 6
    }

    private fun setRoute(newRoute: AppRoute) {
        // A pending search survives only a move to the Chat whose id it names; goBackToChatWith
        // sets it before calling here so that its own move keeps it.
        if (newRoute !is AppRoute.Chat || pendingSearchChatId != newRoute.chatId) pendingSearchChatId = null
        // Must read currentRoute before the next line replaces it. Example: Profile (35) to
        // Settings (30) gives 30 >= 35, false, so back; re-entering the same route gives true.
        isForward = routeOrdinal(newRoute) >= routeOrdinal(currentRoute)
        currentRoute = newRoute
    }

    fun navigate(route: AppRoute) {
        // The shell never navigates to sign-in, so an Auth push from here is a no-op.
        if (route == AppRoute.Auth) return
        // A chat opened directly returns to the chat list on Back.
        if (route is AppRoute.Chat) {
            chatReturnRoute = AppRoute.ChatList
            // Also clears pendingScrollChatId, so a scroll left over from an earlier openFile is
            // not applied to this chat.
            consumeScrollToMessage()
        }
        setRoute(route)
    }

    /**
     * Switching tabs drops pending scroll and reply requests; setRoute drops the search request
     * because no tab is a Chat.
     */
    fun openRoot(destination: RootDestination) {
        consumeScrollToMessage()
        pendingReplyToMessageId = null
        setRoute(
            when (destination) {
                RootDestination.Chats -> AppRoute.ChatList
                RootDestination.Calls -> AppRoute.Calls
                RootDestination.Contacts -> AppRoute.Contacts
                RootDestination.Settings -> AppRoute.Settings
            },
        )
    }

    /** Открыть файл — целевой чат + прокрутка к сообщению. */
    fun openFile(chatId: String, title: String, messageId: String) {
        openChat(chatId, title)
        // Assigned after openChat, which clears the scroll id; the chat id limits scrollTarget to
        // this chat.
        pendingScrollToMessageId = messageId
        pendingScrollChatId = chatId
    }

    fun openChat(chatId: String, title: String) {
        // Back returns to where the chat was opened from: archive or files, or chat list by default.
        chatReturnRoute = if (currentRoute == AppRoute.Archive || currentRoute == AppRoute.Files) currentRoute else AppRoute.ChatList
        pendingScrollToMessageId = null
        pendingReplyToMessageId = null
        setRoute(AppRoute.Chat(chatId = chatId, title = title))
    }
    fun openChatProfile(chatId: String, title: String) { setRoute(AppRoute.ChatProfile(chatId = chatId, title = title)) }
    fun openScheduledChat(chatId: String, title: String) { setRoute(AppRoute.ScheduledChat(chatId = chatId, title = title)) }
    /** chatId is the Back target of the call; callInstanceId is optional. */
    fun openGroupCall(roomId: String, chatId: String, callType: String, callInstanceId: String? = null) {
        setRoute(AppRoute.GroupCall(roomId, chatId, callType, callInstanceId))
    }
    fun openChannelPreview(channelId: String, title: String) { setRoute(AppRoute.ChannelPreview(channelId = channelId, title = title)) }
    fun openProfile() {
        setRoute(AppRoute.Profile)
    }
    fun openSecurity() {
        setRoute(AppRoute.Security)
    }
    fun openCacheSettings() {
        setRoute(AppRoute.CacheSettings)
    }

    fun openNotificationsSettings() {
        setRoute(AppRoute.NotificationsSettings)
    }

    fun openAppearance() {
        setRoute(AppRoute.Appearance)
    }

    fun openLanguage() {
        setRoute(AppRoute.Language)
    }

    /**
     * openChatTitle is used only for GroupCall, whose route carries no chat title. Example: from
     * GroupCall with chatId c1, Back opens Chat(c1, openChatTitle); from ChatProfile it reopens
     * Chat with the profile's own title.
     */
    fun goBack(openChatTitle: String) {
        val route = currentRoute
        pendingScrollToMessageId = null
        pendingReplyToMessageId = null
        setRoute(
            when (route) {
                AppRoute.Archive, AppRoute.Files -> AppRoute.ChatList
                AppRoute.Sessions -> AppRoute.Settings
                AppRoute.AccountDeletion -> AppRoute.Privacy
                is AppRoute.Chat -> chatReturnRoute
                is AppRoute.EntityLink -> AppRoute.ChatList
                is AppRoute.ChannelPreview -> AppRoute.ChatList
                // Back from a call returns to its chat; a blank chatId falls back to the chat list.
                is AppRoute.GroupCall -> if (route.chatId.isNotBlank()) AppRoute.Chat(route.chatId, openChatTitle) else AppRoute.ChatList
                is AppRoute.ScheduledChat -> AppRoute.Chat(route.chatId, route.title)
                is AppRoute.ChatProfile -> AppRoute.Chat(route.chatId, route.title)
                AppRoute.Profile -> AppRoute.Settings
                AppRoute.Security -> AppRoute.Settings
                AppRoute.Privacy -> AppRoute.Security
                AppRoute.CacheSettings -> AppRoute.Settings
                AppRoute.NotificationsSettings -> AppRoute.Settings
                AppRoute.Appearance -> AppRoute.Settings
                AppRoute.Language -> AppRoute.Settings
                else -> route
            },
        )
    }

    /**
     * Leaves a ChatProfile for its Chat, or else stays on the current route, while carrying
     * one-shot scroll, reply and search requests. Example: on ChatProfile c1 with search true,
     * pendingScrollChatId and pendingSearchChatId become c1 and the route becomes Chat c1; on a
     * route that is neither kind, the chat id is null, so scrollTarget accepts any chat and no
     * search is kept.
     */
    fun goBackToChatWith(scrollToMessageId: String? = null, replyToMessageId: String? = null, search: Boolean = false) {
        pendingScrollToMessageId = scrollToMessageId
        pendingReplyToMessageId = replyToMessageId
        val route = currentRoute
        val chatProfile = route as? AppRoute.ChatProfile
        // id чата, к которому привязана прокрутка: из ChatProfile или уже открытого Chat.
        pendingScrollChatId = chatProfile?.chatId ?: (route as? AppRoute.Chat)?.chatId
        pendingSearchChatId = if (search) pendingScrollChatId else null
        setRoute(chatProfile?.let { AppRoute.Chat(chatId = it.chatId, title = it.title) } ?: route)
    }

    /**
     * Called by openRoot and by navigate to a chat, and by screens once the scroll has been
     * applied.
     */
    fun consumeScrollToMessage() {
        pendingScrollToMessageId = null
        pendingScrollChatId = null
    }

    fun consumeReplyToMessage() {
        pendingReplyToMessageId = null
    }

    companion object {
        private const val CHAT_LEVEL = 5
        private const val SETTINGS_LEVEL = 30
    }
}
