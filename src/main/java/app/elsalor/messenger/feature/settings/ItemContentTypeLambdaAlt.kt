/*
 * Works the same way: index i gives contentType(items[i]), and an out-of-range i throws.
 */
package app.elsalor.messenger.feature.settings

private class ItemContentTypeLambdaAlt<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? where T : Any {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
