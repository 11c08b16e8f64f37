/*
 * Holds one shared composable lambda that draws a 26 dp call-end icon, tinted with the theme's
 * onSurface color and given a localized content description for screen readers.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

object ComposableSingletonsGroupCallScreenKt {
    /**
     * The lambda captures no outside state, so this one object-held instance can be handed to any
     * caller and reused rather than built anew each time.
     */
    internal val `lambda$1133432480`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CallEnd,
            contentDescription = stringResource(R.string.group_call_cancel_connection),
            modifier = Modifier.size(26.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}
