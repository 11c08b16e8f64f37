/*
 * A function object that ignores its argument and always returns null.
 */
package app.elsalor.messenger.feature.settings

private object NullContentType9 :
    (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? =
        null
}
