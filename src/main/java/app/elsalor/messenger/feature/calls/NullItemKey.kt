/*
 * A key function that ignores its item and always yields null.
 */
package app.elsalor.messenger.feature.calls

val NullItemKey: (Any?) -> Any? = { null }
