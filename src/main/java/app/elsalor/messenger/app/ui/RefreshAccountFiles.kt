package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.AccountFileType
import app.elsalor.messenger.data.auth.account.AccountManagementRepository

/**
 * Passes type to refreshFiles unchanged, including null.
 */
private suspend fun refreshAccountFiles(
    repository: AccountManagementRepository,
    type: AccountFileType?
) {
    repository.refreshFiles(type)
}
