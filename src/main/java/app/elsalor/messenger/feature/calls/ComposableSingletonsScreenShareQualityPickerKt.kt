/*
 * Holds two shared row-scoped composable lambdas, one showing the localized start label and one
 * the cancel label.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object ComposableSingletonsScreenShareQualityPickerKt {
    internal val `lambda$1274892559`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_share_profile_start))
    }

    /**
     * Like the start label, this is one object-held instance, so passing it never allocates a new
     * lambda.
     */
    internal val `lambda$_393775844`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_share_profile_cancel))
    }
}
