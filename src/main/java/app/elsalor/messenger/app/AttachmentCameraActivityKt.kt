/*
 * Defines two composable icon slots, white close and camera-switch icons with localized content
 * descriptions, held as private top-level lambda values visible only within this file.
 */
package app.elsalor.messenger.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

// ── Icon content for the camera close and switch buttons ──

private val closeIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.camera_close),
        tint = Color.White,
    )
}

/**
 * The description comes from stringResource at composition time, so it follows the current locale.
 */
private val switchIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Cameraswitch,
        contentDescription = stringResource(R.string.camera_switch),
        tint = Color.White,
    )
}
