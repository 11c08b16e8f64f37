/*
 * Defines four composable icon lambdas that each draw a Material icon tinted white, with an
 * accessibility label read from string resources so it follows the device locale. As top-level
 * values, each lambda is created once and can be passed wherever a `@Composable () -> Unit` slot
 * is expected; the JVM class holding them is named GroupCallScreenIcons.
 */
@file:JvmName("GroupCallScreenIcons")

package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Shared icon content used by the group call screen. */
internal val groupCallCancelConnectionIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.CallEnd,
        contentDescription = stringResource(R.string.group_call_cancel_connection),
        tint = Color.White,
        modifier = Modifier.size(26.dp),
    )
}
/**
 * Fully opaque at 24dp, slightly smaller than the 26dp cancel-connection icon.
 */
internal val groupCallBackToGridIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.FullscreenExit,
        contentDescription = stringResource(R.string.group_call_back_to_grid),
        tint = Color.White,
        modifier = Modifier.size(24.dp),
    )
}
/**
 * No size modifier, so Icon's default size applies; 0.7 alpha dims it as a secondary control.
 */
internal val groupCallMoreIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = stringResource(R.string.group_call_more),
        tint = Color.White.copy(alpha = 0.7f),
    )
}
/**
 * Tinted at 0.6 alpha, a step dimmer than the more icon's 0.7.
 */
internal val groupCallCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.group_call_close),
        tint = Color.White.copy(alpha = 0.6f),
    )
}
