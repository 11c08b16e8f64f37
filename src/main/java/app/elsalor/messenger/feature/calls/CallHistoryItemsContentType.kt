/*
 * Maps a list index to the content type of the call log entry at that index.
 */
package app.elsalor.messenger.feature.calls

public class CallHistoryItemsContentType(
  public val contentType: (Any) -> Any?,
  public val items: List<CallLogEntry>,
) : (Int) -> Any? {
  /**
   * The index must lie within items, or the list access throws.
   */
  override public fun invoke(index: Int): Any? = contentType(items[index])
}
