/*
 * Maps a list index to the key of the item at that index.
 */
package app.elsalor.messenger.feature.settings

private class ItemKeyLambda<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any where T : Any {
  override fun invoke(i: Int): Any = key(items[i])
}
