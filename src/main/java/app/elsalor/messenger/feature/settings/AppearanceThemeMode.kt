/*
 * Theme mode choices, stored by constant name in AppearancePreferences.
 */
package app.elsalor.messenger.feature.settings

enum class AppearanceThemeMode {
    System,
    Light,
    Dark,
    Night,
    Sepia,
}
