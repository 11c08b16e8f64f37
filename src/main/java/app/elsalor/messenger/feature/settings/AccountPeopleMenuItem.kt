package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.elsalor.messenger.core.common.model.AccountPerson

/** The remove-contact item of a people row menu (AccountSettingsScreens.kt:345). */
internal class AccountPeopleMenuItem(
    private val person: AccountPerson,
    private val menu: MutableState<Boolean>,
    private val confirmation: MutableState<AccountPerson?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val text = accountRemoveContactLabel
        // The action is rebuilt only when the person changes.
        val onClick = remember(person) { ConfirmAccountPersonAction(person, menu, confirmation) }
        DropdownMenuItem(text = text, onClick = onClick)
    }
}
