/*
 * Builds the body of an add-people card: a PersonRow for the person, with an AddPersonButton in
 * its slot that gets the added flag, the state and the onAdd callback.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.elsalor.messenger.core.common.model.AccountPerson

internal class AccountPeopleRowContent(
    private val person: AccountPerson,
    private val added: Boolean,
    private val state: AccountSettingsUiState,
    private val onAdd: (String) -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        PersonRow(person) { with(AddPersonButton(added, state, onAdd, person)) { Content() } }
    }
}
