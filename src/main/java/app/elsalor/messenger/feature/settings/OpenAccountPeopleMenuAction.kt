/*
 * Callback that shows a people row's menu by setting the shared open flag.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

internal class OpenAccountPeopleMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
