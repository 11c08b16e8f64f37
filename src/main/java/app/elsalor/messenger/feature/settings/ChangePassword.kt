/*
 * Passes the unlock secret and new password to the callback; a null unlock throws
 * IllegalArgumentException.
 */
package app.elsalor.messenger.feature.settings

internal suspend fun changePassword(
    onChangePassword: suspend (String, String) -> SecurityActionResult,
    unlock: String?,
    password: String,
): SecurityActionResult = onChangePassword(requireNotNull(unlock), password)
