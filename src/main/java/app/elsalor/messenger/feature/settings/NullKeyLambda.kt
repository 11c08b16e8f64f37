/*
 * Key function that returns null for every item and never reads its argument.
 */
package app.elsalor.messenger.feature.settings

object NullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
