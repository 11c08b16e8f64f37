/*
 * A key function that returns null for every item.
 */
package app.elsalor.messenger.feature.calls

public object CallHistoryItemsDefaultKey : (Any) -> Any? {
  override fun invoke(item: Any): Any? = null
}
