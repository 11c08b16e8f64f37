package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.AccountFileType
import app.elsalor.messenger.data.auth.account.AccountManagementRepository

/**
 * Refreshes the files of the given type; null keeps the type shown now.
 */
internal suspend fun refreshAccountFiles(
    repository: AccountManagementRepository,
    type: AccountFileType?
) {
    if (type != null) repository.refreshFiles(type) else repository.refreshFiles()
}
