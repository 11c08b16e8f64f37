/*
 * Converts between AppRoute values and Android intents, and maps each route to its top-level
 * section. putRoute writes a route into an intent as an action plus string extras, or as the
 * intent data for entity links. toExternalEntryRequest reads an incoming intent back, trying its
 * data URI first and then its extras. Both directions share the key and destination strings in
 * AppEntryPointContract, so a change on the writing side needs the matching change in the reading
 * when-branches. Several routes are written under a shared destination and so read back as a
 * coarser route.
 */
package app.elsalor.messenger.core.navigation

import android.content.Intent
import android.net.Uri
import java.util.Locale

/**
 * Auth maps to null because it sits outside every root section, and each other route, GroupCall
 * included, belongs to one of Chats, Calls, Contacts or Settings. The when has no else, so a new
 * AppRoute case fails to compile until it is placed here.
 */
fun AppRoute.rootDestination(): RootDestination? =
    when (this) {
        AppRoute.Auth -> null
        AppRoute.ChatList,
        AppRoute.Archive,
        AppRoute.Files,
        is AppRoute.Chat,
        is AppRoute.ChatProfile,
        is AppRoute.ScheduledChat,
        is AppRoute.ChannelPreview,
        is AppRoute.EntityLink,
        -> RootDestination.Chats

        is AppRoute.GroupCall -> RootDestination.Chats

        AppRoute.Calls -> RootDestination.Calls
        AppRoute.Contacts -> RootDestination.Contacts
        AppRoute.Settings,
        AppRoute.Sessions,
        AppRoute.AccountDeletion,
        AppRoute.NotificationsSettings,
        AppRoute.Appearance,
        AppRoute.Language,
        AppRoute.Profile,
        AppRoute.Security,
        AppRoute.Privacy,
        AppRoute.CacheSettings,
        -> RootDestination.Settings
    }

/**
 * Only Auth is reachable without a session, so any other route, including one added later, returns
 * true.
 */
fun AppRoute.requiresAuthenticatedSession(): Boolean = this != AppRoute.Auth

/**
 * Clearing data and the id, title and channel extras first stops values from an earlier route on a
 * reused intent from reaching the reader. This matters because the reader prefers data over extras
 * and falls back to chat ids for channels.
 */
fun Intent.putRoute(route: AppRoute): Intent = apply {
    action = AppEntryPointContract.ACTION_OPEN_ROUTE
    data = null
    removeExtra(AppEntryPointContract.EXTRA_CHAT_ID)
    removeExtra(AppEntryPointContract.EXTRA_CHAT_TITLE)
    removeExtra(AppEntryPointContract.EXTRA_CHANNEL_ID)
    when (route) {
        is AppRoute.EntityLink -> data = Uri.parse(route.url)
        // These literal destinations must match the literals in toRouteFromExtras, which has no
        // shared constant for them.
        AppRoute.Archive -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, "archive")
        AppRoute.Files -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, "files")
        AppRoute.Sessions -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, "sessions")
        AppRoute.AccountDeletion -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, "account-deletion")
        AppRoute.Auth -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_AUTH)
        AppRoute.ChatList -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_CHATS)
        is AppRoute.Chat -> {
            putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_CHAT)
            putExtra(AppEntryPointContract.EXTRA_CHAT_ID, route.chatId)
            putExtra(AppEntryPointContract.EXTRA_CHAT_TITLE, route.title)
        }
        is AppRoute.ChatProfile -> {
            // ChatProfile and ScheduledChat are written exactly like Chat, so after a round trip
            // through toExternalEntryRequest they come back as AppRoute.Chat with the same id and
            // title.
            putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_CHAT)
            putExtra(AppEntryPointContract.EXTRA_CHAT_ID, route.chatId)
            putExtra(AppEntryPointContract.EXTRA_CHAT_TITLE, route.title)
        }
        is AppRoute.ScheduledChat -> {
            putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_CHAT)
            putExtra(AppEntryPointContract.EXTRA_CHAT_ID, route.chatId)
            putExtra(AppEntryPointContract.EXTRA_CHAT_TITLE, route.title)
        }
        is AppRoute.ChannelPreview -> {
            // The reader takes channel_id for this destination and falls back to chat_id when
            // channel_id is blank.
            putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_CHANNEL)
            putExtra(AppEntryPointContract.EXTRA_CHANNEL_ID, route.channelId)
            putExtra(AppEntryPointContract.EXTRA_CHAT_TITLE, route.title)
        }
        AppRoute.Calls -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, "calls")
        AppRoute.Contacts -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, "contacts")
        AppRoute.Settings -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_SETTINGS)
        // NotificationsSettings, Appearance and Language share the settings destination and read
        // back as AppRoute.Settings.
        AppRoute.NotificationsSettings -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_SETTINGS)
        AppRoute.Appearance -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_SETTINGS)
        AppRoute.Language -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_SETTINGS)
        AppRoute.Profile -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_PROFILE)
        AppRoute.Security -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_SECURITY)
        AppRoute.Privacy -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_PRIVACY)
        AppRoute.CacheSettings -> putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_CACHE_SETTINGS)
        is AppRoute.GroupCall -> {
            // The reader matches this destination and these keys through literal strings equal to
            // the constants, and without room_id it yields no route.
            putExtra(AppEntryPointContract.EXTRA_DESTINATION, AppEntryPointContract.DESTINATION_GROUP_CALL)
            putExtra(AppEntryPointContract.EXTRA_ROOM_ID, route.roomId)
            putExtra(AppEntryPointContract.EXTRA_CHAT_ID_GROUP_CALL, route.chatId)
            putExtra(AppEntryPointContract.EXTRA_CALL_TYPE, route.callType)
        }
    }
}

/**
 * Data wins over extras, so an intent with both a recognised URI and a destination extra is
 * reported as a DeepLink. It returns null when neither path yields a route. requestId defaults to
 * the current wall-clock millis, so requests built in the same millisecond share an id unless the
 * caller passes one.
 */
fun Intent.toExternalEntryRequest(requestId: Long = System.currentTimeMillis()): ExternalEntryRequest? {
    data?.toRouteFromDeepLink()?.let { route ->
        return ExternalEntryRequest(id = requestId, source = ExternalEntrySource.DeepLink, route = route)
    }
    toRouteFromExtras()?.let { route ->
        return ExternalEntryRequest(id = requestId, source = ExternalEntrySource.Notification, route = route)
    }
    return null
}

private fun Intent.toRouteFromExtras(): AppRoute? {
    // Trimming and Locale.US lowercasing let " Chat " match "chat" on any device locale. A missing
    // extra gives null, which falls to the else branch.
    val destination = getStringExtra(AppEntryPointContract.EXTRA_DESTINATION)?.trim()?.lowercase(Locale.US)
    // The first non-null value wins, even a blank one, in this order: the current key, then the
    // legacy thread key, then a camel-case key.
    val chatId = getStringExtra(AppEntryPointContract.EXTRA_CHAT_ID)
        ?: getStringExtra(AppEntryPointContract.LEGACY_EXTRA_THREAD_ID)
        ?: getStringExtra("chatId")
    // Defaults to chatId, so a channel destination that carries only chat_id still opens a
    // ChannelPreview.
    val channelId = getStringExtra(AppEntryPointContract.EXTRA_CHANNEL_ID) ?: chatId
    // The title falls through a similar chain and ends in a fixed default, so it is never null.
    val title = getStringExtra(AppEntryPointContract.EXTRA_CHAT_TITLE)
        ?: getStringExtra(AppEntryPointContract.LEGACY_EXTRA_THREAD_TITLE)
        ?: getStringExtra("title")
        ?: "Открытый чат"

    return when (destination) {
        "archive" -> AppRoute.Archive
        "files" -> AppRoute.Files
        "sessions" -> AppRoute.Sessions
        "account-deletion" -> AppRoute.AccountDeletion
        "calls" -> AppRoute.Calls
        "contacts" -> AppRoute.Contacts
        AppEntryPointContract.DESTINATION_AUTH -> AppRoute.Auth
        AppEntryPointContract.DESTINATION_CHATS -> AppRoute.ChatList
        // A blank or missing id yields null rather than a chat with an empty id. In the channel
        // branch, channel_id "  " with chat_id "42" gives Chat("42", title).
        AppEntryPointContract.DESTINATION_CHAT -> chatId?.takeIf(String::isNotBlank)?.let { AppRoute.Chat(it, title) }
        // Without a usable channel id, fall back to opening the chat id as a chat.
        AppEntryPointContract.DESTINATION_CHANNEL -> channelId?.takeIf(String::isNotBlank)?.let { AppRoute.ChannelPreview(it, title) }
            ?: chatId?.takeIf(String::isNotBlank)?.let { AppRoute.Chat(it, title) }
        AppEntryPointContract.DESTINATION_SETTINGS -> AppRoute.Settings
        AppEntryPointContract.DESTINATION_PROFILE -> AppRoute.Profile
        AppEntryPointContract.DESTINATION_SECURITY -> AppRoute.Security
        AppEntryPointContract.DESTINATION_PRIVACY -> AppRoute.Privacy
        AppEntryPointContract.DESTINATION_CACHE_SETTINGS -> AppRoute.CacheSettings
        // Change-password has no route of its own and opens Security.
        AppEntryPointContract.DESTINATION_CHANGE_PASSWORD -> AppRoute.Security
        "group_call" -> {
            // This return leaves toRouteFromExtras entirely, so a group_call intent without
            // room_id produces no route, not a fallback chat.
            val roomId = getStringExtra("room_id") ?: return null
            // A missing chat id becomes an empty string, and the call type defaults to audio.
            val gcChatId = getStringExtra("gcall_chat_id") ?: ""
            val callType = getStringExtra("call_type") ?: "audio"
            AppRoute.GroupCall(roomId, gcChatId, callType)
        }
        else -> {
            // An unknown or absent destination still opens a chat when a non-blank id is present.
            // For example, an intent with only chat_id "42" gives Chat("42", default title).
            chatId?.takeIf(String::isNotBlank)?.let { AppRoute.Chat(it, title) }
        }
    }
}

/**
 * A non-null result from entityLink wins before any check on scheme, host or port.
 */
private fun Uri.toRouteFromDeepLink(): AppRoute? {
    // Recognised entity links take precedence over app-scheme routes.
    entityLink(this.toString())?.let { link ->
        return AppRoute.EntityLink(link)
    }

    if (scheme != AppEntryPointContract.SCHEME || userInfo != null || port != -1) return null
    val host = host?.trim()?.lowercase(Locale.US)
    // The lowercased host must be one of these destinations. Hosts such as calls or archive, which
    // the extras path accepts, return null here.
    if (host !in setOf(
            AppEntryPointContract.DESTINATION_AUTH,
            AppEntryPointContract.DESTINATION_CHATS,
            AppEntryPointContract.DESTINATION_CHAT,
            AppEntryPointContract.DESTINATION_CHANNEL,
            AppEntryPointContract.DESTINATION_SETTINGS,
            AppEntryPointContract.DESTINATION_PROFILE,
            AppEntryPointContract.DESTINATION_SECURITY,
            AppEntryPointContract.DESTINATION_PRIVACY,
            AppEntryPointContract.DESTINATION_CACHE_SETTINGS,
            AppEntryPointContract.DESTINATION_CHANGE_PASSWORD,
        )
    ) return null
    // Whitespace-only segments are dropped, so the first remaining segment is treated as the id.
    val segments = pathSegments.map { it.trim() }.filter(String::isNotBlank)
    val title = getQueryParameter(AppEntryPointContract.QUERY_TITLE) ?: "Открытый чат"
    val previewMode = getQueryParameter(AppEntryPointContract.QUERY_MODE).orEmpty()
        .trim()
        .equals(AppEntryPointContract.MODE_CHANNEL_PREVIEW, ignoreCase = true)
    return when (host) {
        AppEntryPointContract.DESTINATION_AUTH -> AppRoute.Auth
        AppEntryPointContract.DESTINATION_CHATS -> AppRoute.ChatList
        AppEntryPointContract.DESTINATION_CHAT -> segments.firstOrNull()?.let { 
            if (previewMode) AppRoute.ChannelPreview(it, title) else AppRoute.Chat(it, title) 
        }
        AppEntryPointContract.DESTINATION_CHANNEL -> segments.firstOrNull()?.let { AppRoute.ChannelPreview(it, title) }
        AppEntryPointContract.DESTINATION_SETTINGS -> AppRoute.Settings
        AppEntryPointContract.DESTINATION_PROFILE -> AppRoute.Profile
        AppEntryPointContract.DESTINATION_SECURITY -> AppRoute.Security
        AppEntryPointContract.DESTINATION_PRIVACY -> AppRoute.Privacy
        AppEntryPointContract.DESTINATION_CACHE_SETTINGS -> AppRoute.CacheSettings
        AppEntryPointContract.DESTINATION_CHANGE_PASSWORD -> AppRoute.Security
        else -> null
    } ?: when (segments.firstOrNull()?.lowercase(Locale.US)) {
        AppEntryPointContract.DESTINATION_AUTH -> AppRoute.Auth
        AppEntryPointContract.DESTINATION_CHATS -> AppRoute.ChatList
        AppEntryPointContract.DESTINATION_CHAT -> segments.getOrNull(1)?.let { 
            if (previewMode) AppRoute.ChannelPreview(it, title) else AppRoute.Chat(it, title) 
        }
        AppEntryPointContract.DESTINATION_CHANNEL -> segments.getOrNull(1)?.let { AppRoute.ChannelPreview(it, title) }
        AppEntryPointContract.DESTINATION_SETTINGS -> AppRoute.Settings
        AppEntryPointContract.DESTINATION_PROFILE -> AppRoute.Profile
        AppEntryPointContract.DESTINATION_SECURITY -> AppRoute.Security
        AppEntryPointContract.DESTINATION_PRIVACY -> AppRoute.Privacy
        AppEntryPointContract.DESTINATION_CACHE_SETTINGS -> AppRoute.CacheSettings
        AppEntryPointContract.DESTINATION_CHANGE_PASSWORD -> AppRoute.Security
        else -> null
    }
}
