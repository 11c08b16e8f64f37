/*
 * Forwards the password to the callback and returns its result unchanged.
 */
package app.elsalor.messenger.feature.settings

internal suspend fun setAccountPassword(
    onSetAccountPassword: suspend (String) -> SecurityActionResult,
    password: String,
): SecurityActionResult = onSetAccountPassword(password)
