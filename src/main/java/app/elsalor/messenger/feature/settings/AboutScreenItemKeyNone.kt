package app.elsalor.messenger.feature.settings

/**
 * Key selector that gives no explicit key for an item.
 */
internal val AboutScreenItemKeyNone = { _: Any? -> null }
