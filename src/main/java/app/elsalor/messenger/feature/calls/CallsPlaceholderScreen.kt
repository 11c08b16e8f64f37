/*
 * Shows the calls tab placeholder as a state pane with a localized title and an empty message,
 * passing the caller's modifier through.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.designsystem.component.ElsalorStatePane

@Composable
fun CallsPlaceholderScreen(modifier: Modifier = Modifier) {
    ElsalorStatePane(
        title = stringResource(R.string.calls_placeholder_title),
        message = "",
        modifier = modifier
    )
}
