package app.elsalor.messenger.feature.settings

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

/**
 * Visible only in this file; isSplit is false unless set.
 */
private data class AppearanceThemeOption(
    val id: String,
    @StringRes val nameRes: Int,
    val bg: Color,
    val bubbleIn: Color,
    val ink: Color,
    val sub: Color,
    val isSplit: Boolean = false,
)
