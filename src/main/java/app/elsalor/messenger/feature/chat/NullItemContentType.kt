/*
 * Content-type function that returns null for every item.
 */
package app.elsalor.messenger.feature.chat

internal object NullItemContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
