/*
 * Draws the primary-tinted chat-bubble icon of a people row, whose content description names the
 * action and the person.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.common.model.AccountPerson

/** The write-a-message icon of a people row (AccountSettingsScreens.kt:339). */
internal class AccountPeopleWriteIcon(
    private val person: AccountPerson,
) {
    @Composable
    operator fun invoke() {
        // The localized write label, " · " and the person's name are joined, so each row gets a
        // distinct description.
        Icon(imageVector = Icons.Default.ChatBubbleOutline, contentDescription = "${stringResource(R.string.account_write)} · ${person.name}", tint = MaterialTheme.colorScheme.primary)
    }
}
