package app.elsalor.messenger.core.designsystem.component

/**
 * Per-cell emoji-tap callback. Forwards the emoji of [entry] to [handleEmojiTap].
 */
internal class EmojiTapHandler(
    private val handleEmojiTap: (String) -> Unit,
    private val entry: EmojiEntry,
) : () -> Unit {

    /**
     * Lets the handler be passed directly where a click lambda is expected.
     */
    override fun invoke() = emitTap()

    fun emitTap() = handleEmojiTap(entry.emoji)
}
