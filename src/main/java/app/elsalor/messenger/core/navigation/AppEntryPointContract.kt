/*
 * Holds the string constants that form the intent and deep-link contract: the action, URI scheme,
 * extra keys, query parameters and destination names. putRoute writes with these keys, and
 * toRouteFromExtras and toRouteFromDeepLink read with them. Changing a value breaks intents and
 * links already issued with the old one.
 */
package app.elsalor.messenger.core.navigation

object AppEntryPointContract {
    const val ACTION_OPEN_ROUTE = "app.elsalor.messenger.action.OPEN_ROUTE"
    const val SCHEME = "elsalor"
    const val EXTRA_DESTINATION = "destination"
    const val EXTRA_CHAT_ID = "chat_id"
    const val EXTRA_CHAT_TITLE = "chat_title"
    const val EXTRA_CHANNEL_ID = "channel_id"
    const val EXTRA_CALL_ID = "call_id"
    const val EXTRA_CALLER_ID = "caller_id"
    const val EXTRA_CALLER_NAME = "caller_name"
    const val EXTRA_CALL_TYPE = "call_type"
    const val EXTRA_CALL_OFFER = "call_offer"
    const val EXTRA_INITIATOR_NAME = "initiator_name"
    /**
     * These keys are read only as fallbacks after chat_id and chat_title are missing.
     */
    const val LEGACY_EXTRA_THREAD_ID = "thread_id"
    const val LEGACY_EXTRA_THREAD_TITLE = "thread_title"
    const val QUERY_TITLE = "title"
    const val QUERY_MODE = "mode"
    /**
     * Compared ignoring case against the trimmed mode query parameter.
     */
    const val MODE_CHANNEL_PREVIEW = "channelPreview"
    /**
     * Destinations are matched after Locale.US lowercasing, so they must stay lowercase to be
     * reachable.
     */
    const val DESTINATION_AUTH = "auth"
    const val DESTINATION_CHATS = "chats"
    const val DESTINATION_CHAT = "chat"
    const val DESTINATION_CHANNEL = "channel"
    const val DESTINATION_SETTINGS = "settings"
    const val DESTINATION_PROFILE = "profile"
    const val DESTINATION_SECURITY = "security"
    const val DESTINATION_PRIVACY = "privacy"
    const val DESTINATION_CACHE_SETTINGS = "cache-settings"
    const val DESTINATION_CHANGE_PASSWORD = "change-password"
    const val DESTINATION_CALL = "call"
    const val DESTINATION_GROUP_CALL = "group_call"
    /**
     * The extras reader uses literal strings equal to these two keys, so both places must change
     * together.
     */
    const val EXTRA_ROOM_ID = "room_id"
    const val EXTRA_CHAT_ID_GROUP_CALL = "gcall_chat_id"
}
