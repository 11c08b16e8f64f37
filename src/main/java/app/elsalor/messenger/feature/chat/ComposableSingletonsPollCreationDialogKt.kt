/*
 * Holds the fixed parts of a poll creation dialog as composable lambdas, each created once in an
 * object: a question label, an icon for removing an option, add-option button content, and cancel
 * and submit texts. The last three take a RowScope receiver, so they must run inside a Row.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.feature.chat.R

@Suppress("KotlinNothingValueException")
@StabilityInferred(parameters = 0)
internal object ComposableSingletonsPollCreationDialogKt {
    internal val questionLabel: @Composable () -> Unit = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") {
        // Reads the hint from string resources during composition, so the text follows the current
        // locale.
        Text(text = stringResource(R.string.chat_poll_question_hint))
    }

    internal val removeOptionIcon: @Composable () -> Unit = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") {
        Icon(imageVector = Icons.Default.Close, contentDescription = null)
    }

    /**
     * Places an 18 dp Add icon before the add-option text, and the Row lays them out in that
     * order.
     */
    internal val addOptionButtonContent: @Composable RowScope.() -> Unit = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") {
        Icon(
      imageVector = Icons.Default.Add,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
        Text(text = stringResource(R.string.chat_poll_add_option))
    }

    /**
     * Like submitText below, it takes a RowScope receiver to fit a Row-based content slot, but it
     * draws only text.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") {
        Text(text = stringResource(R.string.chat_poll_cancel))
    }

    internal val submitText: @Composable RowScope.() -> Unit = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") {
        Text(text = stringResource(R.string.chat_poll_submit))
    }
}
