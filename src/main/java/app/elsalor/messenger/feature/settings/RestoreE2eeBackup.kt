/*
 * Forwards the backup password unchanged to the restore callback and returns its result.
 */
package app.elsalor.messenger.feature.settings

internal suspend fun restoreE2eeBackup(
    onRestoreE2eeBackup: suspend (String) -> SecurityActionResult,
    password: String,
): SecurityActionResult = onRestoreE2eeBackup(password)
