/*
 * Draws the overflow icon of a people row, with menuLabel as its accessibility description and the
 * theme's onSurfaceVariant tint.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The overflow icon of a people row (AccountSettingsScreens.kt:343). */
internal class AccountPeopleMenuIcon(
    private val menuLabel: String,
) {
    /**
     * Must run in a composition, since it reads MaterialTheme and emits an Icon.
     */
    @Composable
    operator fun invoke() {
        Icon(imageVector = Icons.Default.MoreVert, contentDescription = menuLabel, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
