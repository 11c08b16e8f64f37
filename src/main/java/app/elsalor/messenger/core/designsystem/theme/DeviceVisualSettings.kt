/*
 * Snapshot of device visuals; a null color or wallpaper means none stored.
 */
package app.elsalor.messenger.core.designsystem.theme

data class DeviceVisualSettings(
    val highContrast: Boolean = false,
    val reduceMotion: Boolean = false,
    val chatColor: Long? = null,
    val wallpaper: String? = null,
)
