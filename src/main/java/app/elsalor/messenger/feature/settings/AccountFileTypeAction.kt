/*
 * Binds one AccountFileType to its callback, giving a no-argument function that can serve as a
 * click handler.
 */
package app.elsalor.messenger.feature.settings

import app.elsalor.messenger.core.common.model.AccountFileType

internal class AccountFileTypeAction(
    private val onType: (AccountFileType) -> Unit,
    private val type: AccountFileType,
) : () -> Unit {
    override fun invoke() {
        onType(type)
    }
}
