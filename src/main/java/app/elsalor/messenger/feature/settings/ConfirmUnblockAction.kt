/*
 * Click handler that stores its person in the shared confirmation state, so composables reading
 * that state recompose when it changes.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.AccountPerson

internal class ConfirmUnblockAction(
    private val person: AccountPerson,
    private val confirmation: MutableState<AccountPerson?>
) : () -> Unit {
    override fun invoke() {
        confirmation.value = person
    }
}
