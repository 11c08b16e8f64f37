/*
 * Callback that hides a people row's menu by clearing the shared open flag.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

internal class CloseAccountPeopleMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
