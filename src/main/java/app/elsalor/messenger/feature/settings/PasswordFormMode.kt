/*
 * Tells the password form whether it is adding a first password or changing one.
 */
package app.elsalor.messenger.feature.settings

internal enum class PasswordFormMode {
    Add,
    Change
}
