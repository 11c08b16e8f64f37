package app.elsalor.messenger.core.designsystem.component

// Default per-item provider for the grid: always yields null.
internal object InlineReactionNoKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type lets this result only ever be null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
