/*
 * Adapts theme selection to a (String) -> Unit callback: each chosen theme id goes to selectTheme
 * together with the selected-id state and the mode-change callback.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

internal class ThemeSelectReference(
    private val onThemeModeChange: (AppearanceThemeMode) -> Unit,
    private val selectedThemeId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(themeId: String) {
            selectTheme(
            onThemeModeChange = onThemeModeChange,
            selectedThemeId = selectedThemeId,
            themeId = themeId,
        )
            }
}
