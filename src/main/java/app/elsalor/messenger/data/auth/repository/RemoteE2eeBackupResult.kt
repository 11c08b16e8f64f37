package app.elsalor.messenger.data.auth.repository

/**
 * Outcome of the cloud-password gate: the key was restored from its backup, or a backup was set
 * up; the password did not open the backup; there is no backup this device could use; or another
 * failure, with its cause.
 */
sealed interface RemoteE2eeBackupResult {
    data object Recovered : RemoteE2eeBackupResult
    data object Installed : RemoteE2eeBackupResult
    data object WrongPassword : RemoteE2eeBackupResult
    data object Unavailable : RemoteE2eeBackupResult
    data class Failed(val cause: Throwable) : RemoteE2eeBackupResult
}
