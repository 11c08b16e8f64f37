/*
 * Closes the held account repository when Compose disposes the effect that returned this result.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.DisposableEffectResult
import app.elsalor.messenger.data.auth.account.AccountRepository

class AccountRepositoryDisposable(
    private val accountRepository: AccountRepository,
) : DisposableEffectResult {
    override fun dispose() {
        accountRepository.close()
    }
}
