/*
 * Plain callback that delegates to the shell state's consumeReplyToMessage.
 */
package app.elsalor.messenger.app.ui

class ConsumeReplyToMessageAction(
    private val state: MainShellState,
) : () -> Unit {
    override fun invoke() {
        state.consumeReplyToMessage()
    }
}
