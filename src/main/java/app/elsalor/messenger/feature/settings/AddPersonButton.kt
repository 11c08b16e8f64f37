/*
 * Renders the add-person icon button inside a row, calling onAdd with the person's id when tapped.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.elsalor.messenger.core.common.model.AccountPerson

internal class AddPersonButton(
    private val added: Boolean,
    private val state: AccountSettingsUiState,
    private val onAdd: (String) -> Unit,
    private val person: AccountPerson,
) {
    @Composable
    fun RowScope.Content() {
        // The action is remembered with onAdd and person as keys, so recompositions reuse the same
        // click handler. The button is disabled once the person is added or while contacts load.
        IconButton(
            onClick = remember(onAdd, person) { AddPersonAction(onAdd, person) },
            enabled = !added && !state.contactsLoading,
        ) { AddPersonIcon(added, person).Content() }
    }
}
