/*
 * Reads and writes the theme mode, accent and text size in one private SharedPreferences file,
 * storing each choice as its enum constant name. Each getter looks the stored name up among the
 * enum's constants and falls back to a default when the key is missing or the name matches no
 * constant, so renaming a constant resets saved choices.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.elsalor.messenger.core.designsystem.theme.ElsalorAccent

object AppearancePreferences {
    private const val PREFS_NAME = "elsalor_appearance"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_ACCENT = "accent"
    private const val KEY_TEXT_SIZE = "text_size"

    fun themeMode(context: Context): AppearanceThemeMode {
        val value = context.appearancePrefs().getString(KEY_THEME_MODE, AppearanceThemeMode.System.name)
        // Example: a stored "Dim" matches no constant and reads back as System.
        return AppearanceThemeMode.values().firstOrNull { it.name == value } ?: AppearanceThemeMode.System
    }

    fun setThemeMode(context: Context, mode: AppearanceThemeMode) {
        context.appearancePrefs().edit { putString(KEY_THEME_MODE, mode.name) }
    }

    fun accent(context: Context): ElsalorAccent {
        val value = context.appearancePrefs().getString(KEY_ACCENT, ElsalorAccent.Blue.name)
        return ElsalorAccent.values().firstOrNull { it.name == value } ?: ElsalorAccent.Blue
    }

    fun setAccent(context: Context, accent: ElsalorAccent) {
        context.appearancePrefs().edit { putString(KEY_ACCENT, accent.name) }
    }

    fun textSize(context: Context): AppearanceTextSize {
        val value = context.appearancePrefs().getString(KEY_TEXT_SIZE, AppearanceTextSize.Normal.name)
        return AppearanceTextSize.values().firstOrNull { it.name == value } ?: AppearanceTextSize.Normal
    }

    fun setTextSize(context: Context, size: AppearanceTextSize) {
        context.appearancePrefs().edit { putString(KEY_TEXT_SIZE, size.name) }
    }

    /**
     * Uses applicationContext, so any Context the caller passes opens the same file.
     */
    private fun Context.appearancePrefs(): SharedPreferences =
        applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
