/*
 * Calls close on the given account management repository when Compose disposes the effect that
 * returned this object.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.DisposableEffectResult
import app.elsalor.messenger.data.auth.account.AccountManagementRepository

internal class AccountManagementDisposable(
    private val managementRepository: AccountManagementRepository,
) : DisposableEffectResult {
    override fun dispose() {
        managementRepository.close()
    }
}
