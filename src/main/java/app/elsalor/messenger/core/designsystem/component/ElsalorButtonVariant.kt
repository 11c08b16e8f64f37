package app.elsalor.messenger.core.designsystem.component

/**
 * Look of a Elsalor button, set apart from its size in ElsalorButtonSize.
 */
enum class ElsalorButtonVariant { Primary, Secondary, Ghost, Destructive, Text }
