/*
 * Renders one add-people list entry as a settings card holding a person row whose add button is
 * told whether that person is already a contact.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.elsalor.messenger.core.common.model.AccountPerson

class AccountPeopleAddItemContent(
    private val items: List<Any?>,
    private val state: AccountSettingsUiState,
    private val onAdd: (String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val person = items[index] as AccountPerson
        // A null contacts list is treated as empty, so added is false.
        val added = state.contacts.orEmpty().any { it.id == person.id }
        SettingsTileCard { AccountPeopleRowContent(person, added, state, onAdd)(this) }
    }
}
