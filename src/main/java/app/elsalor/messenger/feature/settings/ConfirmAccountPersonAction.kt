/*
 * Callback for a row's remove item: it hides the row's menu, then records that person in the
 * shared nullable confirmation state.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.AccountPerson

internal class ConfirmAccountPersonAction(
    private val person: AccountPerson,
    private val menu: MutableState<Boolean>,
    private val confirmation: MutableState<AccountPerson?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        confirmation.value = person
    }
}
