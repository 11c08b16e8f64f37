/*
 * Holds composable content for the active call screen as stored lambdas, so callers pass the same
 * instance on every composition instead of building new lambdas inline.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ActiveCallContentLambdas {
    /**
     * The RowScope receiver fits a button's content slot; the label is looked up from resources at
     * composition time.
     */
    val flipCameraButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.call_action_flip_camera)) }

    /**
     * Has no receiver, so it fits a plain icon slot; the description gives screen readers the
     * close label, and the tint is read from the current theme.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.group_call_close),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
