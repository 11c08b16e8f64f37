/*
 * Sends a deletion request and updates Compose state according to its result. The password and
 * Google token are cleared after the call and again in finally, so they are gone even when delete
 * or load throws. TransferRequired reloads the preparation data and resets the form. Other
 * non-success results go into error, non-cancellation exceptions become Failure, and busy ends
 * false.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.AccountDeletion
import app.elsalor.messenger.core.common.model.DeletionCredential
import java.util.concurrent.CancellationException

internal suspend fun accountDeletionRequest(
    delete: suspend (DeletionCredential, Map<String, String>) -> AccountDeletionResult,
    credential: DeletionCredential,
    load: suspend () -> AccountDeletion,
    transfers: MutableState<Map<String, String>>,
    password: MutableState<String>,
    googleToken: MutableState<String?>,
    error: MutableState<AccountDeletionResult?>,
    preparation: MutableState<AccountDeletion?>,
    authPage: MutableState<Boolean>,
    confirmation: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // toMap passes a copy, so later edits to the transfers state do not change the map already
        // handed to delete.
        val result = delete(credential, transfers.value.toMap())
        // Credentials are cleared as soon as the request has been sent
        password.value = ""
        googleToken.value = null
        when (result) {
            AccountDeletionResult.Success -> Unit
            AccountDeletionResult.TransferRequired -> {
                error.value = result
                // If load throws, the catch below replaces TransferRequired with Failure, and the
                // resets on the following lines are skipped.
                preparation.value = load()
                authPage.value = false
                transfers.value = emptyMap()
                confirmation.value = ""
            }
            else -> error.value = result
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown instead of being turned into a Failure result.
        throw e
    } catch (_: Exception) {
        error.value = AccountDeletionResult.Failure
    } finally {
        password.value = ""
        googleToken.value = null
        busy.value = false
    }
}
