package app.elsalor.messenger.feature.push

/**
 * The user's notification choices as stored by [PushPreferences]; the channel ids in
 * [NotificationChannels] are picked from these flags.
 */
data class NotificationSettings(
    val messageSoundsEnabled: Boolean,
    val vibrationEnabled: Boolean,
    val previewsEnabled: Boolean,
    val callSoundsEnabled: Boolean,
    val callVibrationEnabled: Boolean,
)
