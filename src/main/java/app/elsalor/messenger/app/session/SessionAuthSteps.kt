package app.elsalor.messenger.app.session

import android.content.Context
import app.elsalor.messenger.app.BuildConfig
import app.elsalor.messenger.app.auth.GoogleIdentity
import app.elsalor.messenger.app.auth.GoogleIdentityTokenResult
import app.elsalor.messenger.data.auth.repository.AuthRepository
import java.util.concurrent.CancellationException

/** Outcome of asking Credential Manager for a Google ID token before signing in with it. */
sealed interface GoogleSignInLookupResult {
    data class Success(val result: GoogleIdentityTokenResult.Success) : GoogleSignInLookupResult
    data object Cancelled : GoogleSignInLookupResult
    data class Failure(val cause: Throwable) : GoogleSignInLookupResult
}

/** Outcome of unlocking or creating the cloud-password backup of the E2EE key. */
sealed interface RemoteE2eeBackupResult {
    /** The private key was restored from the backup. */
    data object Recovered : RemoteE2eeBackupResult
    /** A new backup was saved under the cloud password. */
    data object Installed : RemoteE2eeBackupResult
    data object WrongPassword : RemoteE2eeBackupResult
    /** No device or peer holds a verified key right now. */
    data object Unavailable : RemoteE2eeBackupResult
    data class Failed(val message: String?) : RemoteE2eeBackupResult
}

/** Asks Credential Manager (from an activity context) for the Google ID token of the chosen account. */
internal suspend fun AuthRepository.tryLoginWithGoogle(activityContext: Context): GoogleSignInLookupResult =
    when (val token = GoogleIdentity(activityContext, BuildConfig.GOOGLE_WEB_CLIENT_ID).requestIdToken()) {
        is GoogleIdentityTokenResult.Success -> GoogleSignInLookupResult.Success(token)
        GoogleIdentityTokenResult.Canceled -> GoogleSignInLookupResult.Cancelled
        is GoogleIdentityTokenResult.Failure -> GoogleSignInLookupResult.Failure(Exception(token.message))
    }

/**
 * Drops the local session of an account deleted on the server; the account's local data is wiped by
 * the view model's onAccountDeleted afterwards. False when the stored session could not be cleared.
 */
internal suspend fun AuthRepository.purgeDeletedAccount(userId: String, token: String): Boolean = try {
    expireSession(token)
    true
} catch (error: CancellationException) {
    throw error
} catch (_: Exception) {
    false
}

/** Creates the key backup under the new cloud password. [token] is the session the gate was shown for. */
internal suspend fun AuthRepository.setupE2eeKeyBackup(token: String, cloudPassword: String): RemoteE2eeBackupResult =
    saveCloudBackupPassword(cloudPassword, cloudPassword).toBackupResult(RemoteE2eeBackupResult.Installed)

/** Restores the private key from the backup with the cloud password. */
internal suspend fun AuthRepository.recoverE2eeKeyBackup(token: String, cloudPassword: String): RemoteE2eeBackupResult =
    restoreE2eeBackup(cloudPassword).toBackupResult(RemoteE2eeBackupResult.Recovered)

private fun Result<Unit>.toBackupResult(success: RemoteE2eeBackupResult): RemoteE2eeBackupResult = fold(
    onSuccess = { success },
    onFailure = { error ->
        if (error is CancellationException) throw error
        // The data layer keeps its exception classes file-private; a backup that does not decrypt
        // under the given password is E2eeBackupUnlockException.
        if (error.javaClass.simpleName == "E2eeBackupUnlockException") {
            RemoteE2eeBackupResult.WrongPassword
        } else {
            RemoteE2eeBackupResult.Failed(error.message)
        }
    },
)
