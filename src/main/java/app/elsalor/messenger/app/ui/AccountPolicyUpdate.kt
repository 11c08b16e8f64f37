/*
 * Passes the change straight to the repository's updatePolicy, suspending until it returns and
 * letting any exception propagate.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.AccountPolicyChange
import app.elsalor.messenger.data.auth.account.AccountRepository

/** Persist one account policy mutation. */
internal suspend fun updateAccountPolicy(
    repository: AccountRepository,
    change: AccountPolicyChange,
) {
    repository.updatePolicy(change)
}
