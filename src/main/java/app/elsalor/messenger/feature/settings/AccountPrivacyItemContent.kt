/*
 * Renders the person at an index as a settings card row, with a privacy action built from the
 * shared UI state and the confirmation holder.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.AccountPerson

class AccountPrivacyItemContent(
    private val items: List<AccountPerson>,
    private val state: AccountSettingsUiState,
    private val confirmation: MutableState<AccountPerson?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index past items throws, so this list must be the one the lazy list was sized from.
        val person = items[index]
        SettingsTileCard {
            PersonRow(person) { PrivacyPersonRowAction(person, state, confirmation)(this) }
        }
    }
}
