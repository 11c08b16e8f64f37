/*
 * Holds four composable lambdas that each show one string resource as Text. Each is built once,
 * when the object is first accessed, and the same instance is reused by every caller. Two take no
 * argument and two take a RowScope.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

/**
 * The as-casts narrow the result of composableLambdaInstance to generic function types, which the
 * runtime cannot check, so the warning is suppressed.
 */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsCallScreenPermissionKt {
    val `lambda$-808279654`: @Composable () -> Unit = composableLambdaInstance(-808279654, false, @Composable {
        Text(stringResource(R.string.calls_lock_screen))
    }) as @Composable () -> Unit

    val `lambda$1068989241`: @Composable () -> Unit = composableLambdaInstance(1068989241, false, @Composable {
        Text(stringResource(R.string.calls_lock_screen_explanation))
    }) as @Composable () -> Unit

    /**
     * The RowScope argument is ignored. It is declared only so the lambda fits a slot that passes
     * a RowScope.
     */
    val `lambda$-632567103`: @Composable (RowScope) -> Unit = composableLambdaInstance(-632567103, false, @Composable {
            _: RowScope ->
        Text(stringResource(R.string.calls_lock_screen_open_settings))
    }) as @Composable (RowScope) -> Unit

    val `lambda$-1172996609`: @Composable (RowScope) -> Unit = composableLambdaInstance(-1172996609, false, @Composable {
            _: RowScope ->
        Text(stringResource(R.string.calls_lock_screen_later))
    }) as @Composable (RowScope) -> Unit
}
