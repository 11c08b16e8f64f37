/*
 * Turns a theme-id handler into a function object that passes each chosen id, with the captured
 * callback and selected-id state, to selectTheme.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

private class AppearanceScreenSelectTheme(
    private val onThemeModeChange: (AppearanceThemeMode) -> Unit,
    private val selectedThemeId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(themeId: String) = selectTheme(onThemeModeChange, selectedThemeId, themeId)
}
