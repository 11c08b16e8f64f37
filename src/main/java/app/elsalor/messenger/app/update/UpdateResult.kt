package app.elsalor.messenger.app.update

/** Outcome of one update-manifest check. */
sealed interface UpdateResult {
    data object UpToDate : UpdateResult
    data class UpdateAvailable(val info: UpdateInfo) : UpdateResult
    data class MandatoryUpdate(val info: UpdateInfo) : UpdateResult
    data class Error(val throwable: Throwable) : UpdateResult
}

/** Where the update dialog stands: nothing running, downloading, handed to the installer, or failed. */
enum class UpdatePhase { Idle, Downloading, AwaitingInstall, Failed }

/** Colouring of an update snackbar. */
enum class UpdateSnackbarTone { Success, Error }

/** Fetches the update manifest and compares it with the running version. */
object UpdateChecker {
    suspend fun checkForUpdate(): UpdateResult = fetchUpdateResult()
}
