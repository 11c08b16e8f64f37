/*
 * Exposes the repository's suspending deletion call as a no-argument suspend function object that
 * returns its AccountDeletion result.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.AccountDeletion
import app.elsalor.messenger.data.auth.account.AccountManagementRepository

internal class DeletionFunctionRef(private val receiver: AccountManagementRepository) : suspend () -> AccountDeletion {
    override suspend fun invoke(): AccountDeletion = receiver.deletion()
}
