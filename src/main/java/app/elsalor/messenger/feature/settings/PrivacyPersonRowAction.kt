/*
 * Renders the trailing icon button of a person row. A click stores the person in the confirmation
 * state instead of acting at once, and the button is disabled while state.blockedLoading is true.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.elsalor.messenger.core.common.model.AccountPerson

internal class PrivacyPersonRowAction(
    private val person: AccountPerson,
    private val state: AccountSettingsUiState,
    private val confirmation: MutableState<AccountPerson?>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Keyed only on person, so the handler is rebuilt when the row shows someone else, but not
        // when only the confirmation holder changes.
        val onClick = remember(person) { ConfirmUnblockAction(person, confirmation) }
        IconButton(onClick = onClick, enabled = !state.blockedLoading, content = { UnblockIconContent(person)() })
    }
}
