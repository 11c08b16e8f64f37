/*
 * Fetches a credential through the given suspending call and writes the outcome into Compose
 * state. A non-null token stamps googleAt with the current epoch milliseconds and clears the typed
 * password, any other exception sets WrongCredential, and busy is reset in every case.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun accountDeletionCredentialCheck(
    googleCredential: suspend () -> String?,
    googleToken: MutableState<String?>,
    googleAt: MutableState<Long?>,
    password: MutableState<String>,
    error: MutableState<AccountDeletionResult?>,
    busy: MutableState<Boolean>,
) {
    try {
        googleToken.value = googleCredential()
        if (googleToken.value != null) {
            googleAt.value = System.currentTimeMillis()
            password.value = ""
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it is not reported as a wrong credential.
        throw e
    } catch (_: Exception) {
        error.value = AccountDeletionResult.WrongCredential
    } finally {
        busy.value = false
    }
}
