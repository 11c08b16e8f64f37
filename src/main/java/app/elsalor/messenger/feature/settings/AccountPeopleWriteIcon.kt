package app.elsalor.messenger.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.common.model.AccountPerson
import kotlin.jvm.functions.Function2

internal class AccountPeopleWriteIcon(
    private val person: AccountPerson,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C339@21894L38,339@21977L11,339@21856L141:AccountSettingsScreens.kt#bft4f7")
        // When (changed and 3) is 2 the inputs are marked unchanged, so the composer may jump to
        // the group end without drawing unless it is forced to recompose.
        changed.takeIf { !composer.shouldExecute(it and 3 != 2, it and 1) }?.let {
            composer.skipToGroupEnd()
            return
        }
        // Trace calls run only while tracing is active, and each start is paired with the end
        // below.
        if (isTraceInProgress()) traceEventStart(-560972306, changed, -1, "app.elsalor.messenger.feature.settings.AccountPeopleScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AccountSettingsScreens.kt:339)")
        // The label joins the write text and the person's name, giving "<write> · <name>", so each
        // row's button can be told apart by screen readers.
        Icon(imageVector = Icons.Default.ChatBubbleOutline, contentDescription = "${stringResource(R.string.account_write)} · ${person.name}", tint = MaterialTheme.colorScheme.primary)
        if (isTraceInProgress()) traceEventEnd()
    }
}
