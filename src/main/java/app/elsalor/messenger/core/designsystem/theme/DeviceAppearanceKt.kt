@file:JvmName("DeviceAppearanceKt")

package app.elsalor.messenger.core.designsystem.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** Device-local visual preferences. */
val LocalDeviceVisuals = staticCompositionLocalOf { DeviceVisualSettings() }
