package app.elsalor.messenger.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function2

internal class AccountPeopleMenuIcon(
    private val menuLabel: String,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C343@22358L11,343@22297L90:AccountSettingsScreens.kt#bft4f7")
        // (changed and 3) equal to 2 means nothing changed, and the composer then skips to the
        // group end.
        changed.takeIf { !composer.shouldExecute(it and 3 != 2, it and 1) }?.let {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-1797853400, changed, -1, "app.elsalor.messenger.feature.settings.AccountPeopleScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AccountSettingsScreens.kt:343)")
        // menuLabel is used as the description unchanged, and the onSurfaceVariant tint sets it
        // apart from the primary-tinted write icon.
        Icon(imageVector = Icons.Default.MoreVert, contentDescription = menuLabel, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        if (isTraceInProgress()) traceEventEnd()
    }
}
