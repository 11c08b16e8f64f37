/*
 * Draws the add-person icon, which switches between an add state and an added state. In each state
 * the icon's description names the person, so a screen reader can tell this row's button from
 * other rows.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.common.model.AccountPerson

internal class AddPersonIcon(
    private val added: Boolean,
    private val person: AccountPerson,
) {
    @Composable
    fun Content() {
        // When added is true it shows a check tinted onSurfaceVariant, otherwise a person-add icon
        // tinted primary. The description joins the matching label, " · " and the name, for
        // example the add label, then " · ", then the person's name.
        Icon(
            if (added) Icons.Default.Check else Icons.Default.PersonAdd,
            contentDescription =
                stringResource(
                    if (added) R.string.account_added else R.string.account_add,
                ) +
                    " · " + person.name,
            tint =
                if (added) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.primary
                },
        )
    }
}
