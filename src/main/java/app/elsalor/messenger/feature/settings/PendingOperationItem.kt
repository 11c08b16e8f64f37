/*
 * Renders the pending operation at index i inside a settings tile card. It hands the operation to
 * AddressBookPeopleTileContent together with the retry and cancel callbacks, the shared
 * address-book state, the scope and the busy and error holders. Every row built by one instance
 * gets the same title string.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.AddressBookState
import app.elsalor.messenger.core.common.model.PendingAddressOperation
import kotlinx.coroutines.CoroutineScope

internal class PendingOperationItem(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val onRetry: suspend (String) -> Unit,
    private val addressBookState: AddressBookState,
    private val onCancel: suspend (String) -> Unit,
    private val title: String,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // The cast throws if the item at i is not a PendingAddressOperation.
        val operation =
            items[i] as PendingAddressOperation
        SettingsTileCard {
            AddressBookPeopleTileContent(
                operation,
                coroutineScope,
                onRetry,
                addressBookState,
                onCancel,
                title,
                busyState,
                errorState,
            )
        }
    }
}
