/*
 * Holds the text and icon lambdas for poll creation: a question hint, an add-option row, and
 * cancel and submit labels. JvmName fixes the JVM class name for these top-level values.
 */
@file:JvmName("ComposableSingletonsPollCreationDialogLambdas")

package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Unlike the other three, this has no RowScope receiver, so it fits a plain composable slot.
 */
internal val lambda_1397033428: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.chat_poll_question_hint))
}

/**
 * The icon and text are emitted in order inside the caller's row. The icon has a fixed 18 dp size
 * and a null description, so the Text supplies the label.
 */
internal val lambda_1369270660: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(text = stringResource(id = R.string.chat_poll_add_option))
}

internal val lambda_1300091741: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.chat_poll_cancel))
}

/**
 * Like the cancel label, this needs a RowScope receiver.
 */
internal val lambda_302530868: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.chat_poll_submit))
}
