/*
 * Binds one AccountFile to an open callback, giving a no-argument function that can serve as a
 * click handler.
 */
package app.elsalor.messenger.feature.settings

import app.elsalor.messenger.core.common.model.AccountFile

internal class AccountFileOpenAction(
    private val onOpen: (AccountFile) -> Unit,
    private val file: AccountFile,
) : () -> Unit {
    override fun invoke() {
        onOpen(file)
    }
}
