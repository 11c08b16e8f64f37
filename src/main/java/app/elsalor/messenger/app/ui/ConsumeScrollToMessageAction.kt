/*
 * Plain callback that delegates to the shell state's consumeScrollToMessage.
 */
package app.elsalor.messenger.app.ui

class ConsumeScrollToMessageAction(
    private val state: MainShellState,
) : () -> Unit {
    override fun invoke() {
        state.consumeScrollToMessage()
    }
}
