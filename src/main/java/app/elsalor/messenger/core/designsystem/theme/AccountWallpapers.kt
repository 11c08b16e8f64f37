package app.elsalor.messenger.core.designsystem.theme

import androidx.compose.runtime.staticCompositionLocalOf

import app.elsalor.messenger.core.common.model.WallpaperController

/** Per-account wallpaper controller. */
val LocalWallpaperController = staticCompositionLocalOf<WallpaperController?> { null }
