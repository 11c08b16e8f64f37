package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each label is a RowScope content lambda held as a val in this object, so every button slot that
 * uses it gets the same instance. Text comes from stringResource, so labels follow the current
 * locale when recomposed.
 */
public object ComposableSingletonsScheduledMessagesKt {
    /**
     * Cancel button label.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = {
      Text(stringResource(android.R.string.cancel))
    }

    /**
     * OK button label.
     */
    internal val dateOkText: @Composable RowScope.() -> Unit = {
      Text(stringResource(android.R.string.ok))
    }

    /**
     * Delete action on a scheduled group.
     */
    internal val deleteText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.chat_scheduled_delete))
    }

    /**
     * OK button label.
     */
    internal val timeOkText: @Composable RowScope.() -> Unit = {
      Text(stringResource(android.R.string.ok))
    }

    /**
     * Cancel button label.
     */
    internal val timeCancelText: @Composable RowScope.() -> Unit = {
      Text(stringResource(android.R.string.cancel))
    }

    /**
     * Reschedule action on a scheduled group.
     */
    internal val rescheduleText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.chat_scheduled_reschedule))
    }
}
