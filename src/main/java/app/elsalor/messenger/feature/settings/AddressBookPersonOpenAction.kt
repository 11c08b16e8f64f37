/*
 * Opens a chat with one person when invoked, so it can serve as a click handler: it launches
 * openChat in the given scope and reports progress and failure through the caller's busy and error
 * flags.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.AccountPerson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddressBookPersonOpenAction(
    val busy: MutableState<Boolean>,
    val openChat: suspend (AccountPerson) -> Unit,
    val person: AccountPerson,
    val scope: CoroutineScope,
    val error: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Ignore taps while another request is running.
        if (!busy.value) {
            scope.launch {
                busy.value = true
                error.value = false
                // A thrown cancellation resets busy and propagates; any other failure only sets
                // error, and busy is cleared after both outcomes.
                try {
                    openChat(person)
                } catch (cause: CancellationException) {
                    busy.value = false
                    throw cause
                } catch (_: Throwable) {
                    error.value = true
                }
                busy.value = false
            }
        }
    }
}
