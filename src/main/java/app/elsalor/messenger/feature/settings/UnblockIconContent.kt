/*
 * Draws the lock-open icon in the theme's primary color, with a content description built from the
 * localized unblock string and the person's name.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.common.model.AccountPerson

internal class UnblockIconContent(
    private val person: AccountPerson
) {
    @Composable
    operator fun invoke() {
        // The name is joined after " · ", so buttons in different rows get different descriptions
        // whenever the names differ.
        Icon(Icons.Default.LockOpen, stringResource(R.string.account_unblock) + " · " + person.name, tint = MaterialTheme.colorScheme.primary)
    }
}
