package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.elsalor.messenger.core.common.model.AccountPerson
import kotlin.jvm.functions.Function3

internal class AccountPeopleMenuItem(
    private val person: AccountPerson,
    private val menu: MutableState<Boolean>,
    private val confirmation: MutableState<AccountPerson?>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C345@22604L39,345@22511L133:AccountSettingsScreens.kt#bft4f7")
        // Mask 0x11 keeps bits 0 and 4, and a result of exactly 16 lets this item skip when the
        // composer allows it.
        changed.takeIf { !composer.shouldExecute(it and 0x11 != 16, it and 1) }?.let {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(189222849, changed, -1, "app.elsalor.messenger.feature.settings.AccountPeopleScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AccountSettingsScreens.kt:345)")
        // Every row uses this one shared text composable.
        val text = ComposableSingletonsAccountSettingsScreensKt.`lambda$678630289$settings`
        // The click action is remembered and rebuilt only when the person changes.
        sourceInformationMarkerStart(composer, 1454535432, "CC(remember):AccountSettingsScreens.kt#9igjgp")
        // person is compared by instance, so a new but equal object still rebuilds the action. A
        // change to menu or confirmation alone keeps the old action and the state holders it
        // captured.
        val personChanged = composer.changedInstance(person)
        var onClick = composer.rememberedValue()
        // Composer.Empty means nothing has been stored yet, as on first composition.
        if (personChanged || onClick === Composer.Empty) {
            onClick = ConfirmAccountPersonAction(person, menu, confirmation)
            composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)
        // This slot only ever receives a ConfirmAccountPersonAction, so the cast holds.
        @Suppress("UNCHECKED_CAST")
        DropdownMenuItem(text = text, onClick = onClick as () -> Unit)
        if (isTraceInProgress()) traceEventEnd()
    }
}
