package app.elsalor.messenger.core.designsystem.theme

/**
 * Which of the four Elsalor themes is active.
 */
enum class ElsalorThemeVariant { Light, Dark, Night, Sepia }
