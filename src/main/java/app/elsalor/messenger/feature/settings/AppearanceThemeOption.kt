package app.elsalor.messenger.feature.settings

import androidx.annotation.StringRes
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Visible only in this file; isSplit is false unless set.
 */
internal data class AppearanceThemeOption(
    val id: String,
    @StringRes val nameRes: Int,
    val bg: Color,
    val bubbleIn: Color,
    val ink: Color,
    val sub: Color,
    val isSplit: Boolean = false,
)

/** Stores the picked theme id and reports the matching mode; an unknown id falls back to System. */
internal fun selectTheme(
    onThemeModeChange: (AppearanceThemeMode) -> Unit,
    selectedThemeId: MutableState<String>,
    themeId: String,
) {
    selectedThemeId.value = themeId
    onThemeModeChange(AppearanceThemeMode.entries.firstOrNull { it.name.equals(themeId, ignoreCase = true) } ?: AppearanceThemeMode.System)
}
