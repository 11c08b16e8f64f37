package app.elsalor.messenger.app.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.elsalor.messenger.app.R

/** Singleton composable lambdas shared across recompositions. */
internal object ComposableSingletonsUpdateDialogKt {
    /** Label content of the "later" text button in the update dialog. */
    val laterButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.update_action_later))
    }
}
