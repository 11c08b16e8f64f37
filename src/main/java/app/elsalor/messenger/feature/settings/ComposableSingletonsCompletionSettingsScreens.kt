/*
 * Keeps three composable lambdas: two back-arrow icons that use the common back string as their
 * content description, and a progress spinner sized to 24 dp with a 2 dp stroke. Each instance is
 * created once, when the object is first accessed, and is shared by every use.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsCompletionSettingsScreensKt {
    val `lambda$-1240679026`: @Composable () -> Unit = composableLambdaInstance(-1240679026, false, @Composable {
        Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.common_back),
    )
    }) as @Composable () -> Unit

    /**
     * This has the same content as the lambda above, but it is a separate instance with a
     * different key.
     */
    val `lambda$616005229`: @Composable () -> Unit = composableLambdaInstance(616005229, false, @Composable {
        Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.common_back),
    )
    }) as @Composable () -> Unit

    val `lambda$2094865236`: @Composable () -> Unit = composableLambdaInstance(2094865236, false, @Composable {
        CircularProgressIndicator(
        modifier = Modifier.size(24.dp),
        strokeWidth = 2.dp,
    )
    }) as @Composable () -> Unit
}
