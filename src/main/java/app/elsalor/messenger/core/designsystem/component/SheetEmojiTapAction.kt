/*
 * Click action with no arguments that passes the captured entry's emoji text to the tap callback.
 */
package app.elsalor.messenger.core.designsystem.component

internal class SheetEmojiTapAction(
    private val handleTap: (String) -> Unit,
    private val entry: EmojiEntry,
) : () -> Unit {
    override fun invoke() {
        handleTap(entry.emoji)
    }
}
