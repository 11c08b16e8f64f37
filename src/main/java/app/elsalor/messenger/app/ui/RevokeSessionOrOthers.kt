/*
 * Revokes the session with the given id, or calls revokeOthers instead when id is null.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AccountManagementRepository

internal suspend fun revokeSessionOrOthers(repository: AccountManagementRepository, id: String?) {
    if (id == null) {
        repository.revokeOthers()
    } else {
        repository.revokeSession(id)
    }
}
