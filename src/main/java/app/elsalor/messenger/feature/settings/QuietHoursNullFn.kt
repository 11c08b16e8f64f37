package app.elsalor.messenger.feature.settings

// Default used when no item key or content type is given.
object QuietHoursNullFn : (Any?) -> Nothing? {
    /**
     * Always returns null whatever it is given, so no key or type applies.
     */
    override fun invoke(value: Any?): Nothing? = null
}
