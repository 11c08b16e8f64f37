/*
 * Holds two reusable composable content lambdas for the message selection actions: a close icon
 * with a localized label and a forward text label.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val lambda_1339459956: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(id = R.string.selection_close))
}

/**
 * The RowScope receiver means this lambda can only be passed where row content is expected, such
 * as a button's content slot.
 */
internal val lambda_2075678868: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.chat_action_forward))
}
