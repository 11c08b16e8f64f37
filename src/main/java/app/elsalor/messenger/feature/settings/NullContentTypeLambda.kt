/*
 * Content-type function that returns null for every item and ignores its argument.
 */
package app.elsalor.messenger.feature.settings

object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
