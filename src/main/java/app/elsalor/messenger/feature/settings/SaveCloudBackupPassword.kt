/*
 * Forwards the new password and unlock secret, in that order, to the callback.
 */
package app.elsalor.messenger.feature.settings

internal suspend fun saveCloudBackupPassword(
    onSaveCloudBackupPassword: suspend (String, String) -> SecurityActionResult,
    password: String,
    unlock: String,
): SecurityActionResult = onSaveCloudBackupPassword(password, unlock)
