/*
 * Content-type function that ignores its argument and always returns null.
 */
package app.elsalor.messenger.feature.settings

val NoContentType: (Any?) -> Nothing? = { null }
