/*
 * Opens a chat with one person from a click: each call launches a coroutine that raises the
 * opening flag, clears any earlier error and runs openChat.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.AccountPerson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenChatLauncher(
    private val scope: CoroutineScope,
    private val openChat: suspend (AccountPerson) -> Unit,
    private val person: AccountPerson,
    private val opening: MutableState<Boolean>,
    private val actionError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            opening.value = true
            actionError.value = false
            try {
                openChat(person)
            } catch (cause: CancellationException) {
                // Cancellation must propagate; other failures are shown as an error.
                throw cause
            } catch (_: Exception) {
                // Other exceptions are not rethrown; they only set actionError.
                actionError.value = true
            } finally {
                // Runs after success, failure or cancellation, so opening is always lowered.
                opening.value = false
            }
        }
    }
}
