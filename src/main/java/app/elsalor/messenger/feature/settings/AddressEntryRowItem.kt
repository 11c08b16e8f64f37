/*
 * Renders the entry at index i as a row whose detail is always the deleted-contact text, with no
 * onClick argument passed. The row's controls come from AddressEntryRowContent, which gets the
 * shared address-book state, the operation callback, the coroutine scope and the busy and error
 * holders.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.common.model.AddressBookState
import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.AddressOperation
import kotlinx.coroutines.CoroutineScope

internal class AddressEntryRowItem(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val onOperation: suspend (AddressOperation) -> Unit,
    private val addressBookState: AddressBookState,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // The cast throws if the item at i is not an AddressEntry.
        val entry = items[i] as AddressEntry
        AddressPersonRow(
            name = entry.card.name,
            detail = stringResource(R.string.contacts_deleted),
        ) {
            AddressEntryRowContent(state = addressBookState, entry = entry, onOperation = onOperation, scope = coroutineScope, busy = busyState, error = errorState)
        }
    }
}
