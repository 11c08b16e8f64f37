/*
 * Immutable snapshot of what the settings screen shows: profile identity, notification toggles,
 * environment endpoints and feature flags.
 */
package app.elsalor.messenger.feature.settings

/**
 * Notification toggles and pushConfigured default to true; only email may be null.
 */
data class SettingsUiModel(
    val displayName: String,
    val username: String,
    val avatarUrl: String = "",
    val email: String?,
    val messageSoundsEnabled: Boolean = true,
    val vibrationEnabled: Boolean = true,
    val notificationPreviewsEnabled: Boolean = true,
    val environmentName: String,
    val apiBaseUrl: String,
    val socketBaseUrl: String,
    val isDebugBuild: Boolean,
    val pushEnabled: Boolean,
    val pushConfigured: Boolean = true,
    val callsEnabled: Boolean,
)
