/*
 * Keeps the call control button contents and icons as lambdas stored once in an object, so each
 * caller reuses the same instance. Button contents take a RowScope receiver and icons take none,
 * matching the slot each one fills.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object CallControlsLambdas {
    /**
     * The icon has no description because the text beside it already names the action; the 8 dp
     * spacer separates the icon from the label within the row.
     */
    val flipCameraButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Cameraswitch, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.call_action_flip_camera))
    }

    val closeButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.group_call_close)) }

    /**
     * Decorative icon with no receiver; a null description leaves it out of what accessibility
     * services announce.
     */
    val tuneIcon: @Composable () -> Unit = { Icon(Icons.Default.Tune, contentDescription = null) }

    /**
     * Same icon, spacer and label layout as the flip camera content, labelled with the return
     * text.
     */
    val returnButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.OpenInFull, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.call_return))
    }
}
