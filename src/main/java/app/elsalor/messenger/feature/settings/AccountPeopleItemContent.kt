/*
 * Renders one entry of the people list as a settings card around a PersonTileContent. It passes on
 * the shared coroutine scope, the openChat action and the opening, actionError and confirmation
 * states the caller also holds.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.AccountPerson
import kotlinx.coroutines.CoroutineScope

class AccountPeopleItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val openChat: suspend (AccountPerson) -> Unit,
    private val opening: MutableState<Boolean>,
    private val actionError: MutableState<Boolean>,
    private val state: AccountSettingsUiState,
    private val confirmation: MutableState<AccountPerson?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast throws if the element at index is not an AccountPerson.
        val person = items[index] as AccountPerson
        // The tile object is not remembered, so it is rebuilt on each recomposition of this entry.
        SettingsTileCard { with(PersonTileContent(person, scope, openChat, opening, actionError, state, confirmation)) { Content() } }
    }
}
