/*
 * A key function that ignores its item and always returns null.
 */
package app.elsalor.messenger.feature.chat

val DefaultItemKey: (item: Any?) -> Any? = { null }
