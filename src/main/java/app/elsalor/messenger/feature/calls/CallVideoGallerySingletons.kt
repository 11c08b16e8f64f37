/*
 * Holds composable lambdas as top-level values, so every call site that references one shares a
 * single instance: three empty content slots, and three row-scoped labels that each render one
 * string resource as Text.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource

internal val emptyLambdaAt46: @androidx.compose.runtime.Composable () -> Unit =
    {}
internal val emptyLambdaAt50: @androidx.compose.runtime.Composable () -> Unit =
    {}
internal val emptyLambdaAt55: @androidx.compose.runtime.Composable () -> Unit =
    {}
/**
 * The RowScope receiver means these three labels can only be invoked inside a RowScope, such as a
 * slot typed as row content.
 */
internal val backToGridLabel: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
    { Text(stringResource(R.string.group_call_back_to_grid)) }
internal val stopScreenShareLabel: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
    { Text(stringResource(R.string.call_action_stop_screen_share)) }
internal val pauseScreenViewingLabel: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
    { Text(stringResource(R.string.call_pause_screen_viewing)) }
