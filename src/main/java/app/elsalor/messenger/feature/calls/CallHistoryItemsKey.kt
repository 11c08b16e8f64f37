/*
 * Maps a list index to the key computed from the call log entry at that index.
 */
package app.elsalor.messenger.feature.calls

public class CallHistoryItemsKey(
  public val key: (Any) -> Any,
  public val items: List<CallLogEntry>,
) : (Int) -> Any {
  override public fun invoke(index: Int): Any = key(items[index])
}
