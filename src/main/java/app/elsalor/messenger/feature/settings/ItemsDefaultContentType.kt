/*
 * A content-type function that returns null for every item passed to it.
 */
package app.elsalor.messenger.feature.settings

private object ItemsDefaultContentType : (Any) -> Any? {
  override fun invoke(item: Any): Any? = null
}
