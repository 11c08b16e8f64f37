/*
 * Asks the repository to delete the account with the given credential and reassignments. It turns
 * the outcome into an AccountDeletionResult: Success when the call returns, otherwise a result
 * chosen from the error code of an AccountRequestException.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.DeletionCredential
import app.elsalor.messenger.data.auth.account.AccountManagementRepository
import app.elsalor.messenger.data.auth.account.AccountRequestException
import app.elsalor.messenger.feature.settings.AccountDeletionResult
import java.util.concurrent.CancellationException

internal suspend fun deleteAccount(
    repository: AccountManagementRepository,
    credential: DeletionCredential,
    reassignments: Map<String, String>
): AccountDeletionResult = try {
    repository.deleteAccount(credential, reassignments)
    AccountDeletionResult.Success
} catch (cancellation: CancellationException) {
    // Cancellation is rethrown so the calling coroutine still stops; coroutine cancellation on the
    // JVM is this same exception type.
    throw cancellation
} catch (failure: AccountRequestException) {
    // Any code not listed maps to Failure; for example "deletion_rate_limit" gives RateLimited,
    // and other exception types propagate to the caller.
    when (failure.code) {
        "deletion_wrong_password" -> AccountDeletionResult.WrongCredential
        "deletion_rate_limit" -> AccountDeletionResult.RateLimited
        "deletion_transfer_required" -> AccountDeletionResult.TransferRequired
        else -> AccountDeletionResult.Failure
    }
}
