/*
 * Holds the fixed content slots the chat screen passes to its composables: app-bar and search
 * icons, menu labels, dialog titles and button texts. Each slot is created once and kept as a
 * field of one object. Most are wrapped with composableLambdaInstance under a fixed integer key
 * and cast to a plain composable function type. The RowScope and LazyItemScope slots are ordinary
 * lambda literals with a receiver. No slot captures state, so every caller gets the same instance
 * on each recomposition, and strings and colours are looked up only when a slot is composed.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * A Kotlin object is initialised once, on first access, so each field below stays one shared
 * instance for as long as the process lives.
 */
internal object ComposableSingletonsChatScreenKt {
    /**
     * Calls ReconnectingStatusSubtitle with no arguments, so what this slot shows is decided
     * entirely there. Every wrapped field in this object passes a different key, and a new entry
     * should keep its key distinct from the rest.
     */
    internal val reconnectingSubtitle: @Composable () -> Unit = composableLambdaInstance(
        key = 870733627,
        tracked = false,
        block = @Composable { ->
            ReconnectingStatusSubtitle()
        },
    ) as @Composable () -> Unit

    /**
     * Uses the same Phone vector as audioCallIcon, so the two look the same and differ only in the
     * content description read by accessibility services.
     */
    internal val groupCallIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 1855179437,
        tracked = false,
        block = @Composable { ->
            Icon(
                imageVector = Icons.Default.Phone,
                contentDescription = stringResource(R.string.chat_action_group_call),
            )
        },
    ) as @Composable () -> Unit

    internal val audioCallIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -1513250090,
        tracked = false,
        block = @Composable { ->
            Icon(
                imageVector = Icons.Default.Phone,
                contentDescription = stringResource(R.string.chat_action_audio_call),
            )
        },
    ) as @Composable () -> Unit

    /**
     * Videocam is the only call icon that is not Phone, so it is the one visual cue that separates
     * video from the two phone actions.
     */
    internal val videoCallIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 1117384821,
        tracked = false,
        block = @Composable { ->
            Icon(
                imageVector = Icons.Default.Videocam,
                contentDescription = stringResource(R.string.chat_action_video_call),
            )
        },
    ) as @Composable () -> Unit

    /**
     * Text is resolved through stringResource at composition time, so it follows the locale of the
     * current configuration rather than the locale at object creation.
     */
    internal val searchMessagesIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 635332584,
        tracked = false,
        block = @Composable { ->
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = stringResource(R.string.chat_action_search_messages),
            )
        },
    ) as @Composable () -> Unit

    internal val moreIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 2110649762,
        tracked = false,
        block = @Composable { ->
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = stringResource(R.string.chat_action_more),
            )
        },
    ) as @Composable () -> Unit

    /**
     * A text-only slot; callers that take a menu item's text use it with no icon of its own.
     */
    internal val scheduledMenuText: @Composable () -> Unit = composableLambdaInstance(
        key = 375377830,
        tracked = false,
        block = @Composable { ->
            Text(text = stringResource(R.string.chat_scheduled_title))
        },
    ) as @Composable () -> Unit

    internal val userInfoMenuText: @Composable () -> Unit = composableLambdaInstance(
        key = 594509085,
        tracked = false,
        block = @Composable { ->
            Text(text = stringResource(R.string.chat_info_user))
        },
    ) as @Composable () -> Unit

    /**
     * Shows a fixed literal rather than a string resource, so unlike its neighbours its text is
     * the same under every locale.
     */
    internal val clearHistoryMenuText: @Composable () -> Unit = composableLambdaInstance(
        key = 1737442910,
        tracked = false,
        block = @Composable { ->
            Text(text = "Очистить историю")
        },
    ) as @Composable () -> Unit

    /**
     * A plain lambda with a LazyItemScope receiver, matching the content parameter of a lazy list
     * item. The body never uses the receiver and only calls LoadOlderIndicator.
     */
    internal val loadOlderItem: @Composable LazyItemScope.() -> Unit = {
            LoadOlderIndicator()
    }

    /**
     * Points down with KeyboardArrowDown, the same vector `lambda$-1749737808` uses for the next
     * search result, and differs from it only in the content description.
     */
    internal val scrollToLatestIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 589280201,
        tracked = false,
        block = @Composable { ->
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = stringResource(R.string.chat_scroll_to_latest),
            )
        },
    ) as @Composable () -> Unit

    /**
     * The RowScope receiver matches the content type of Material button slots; the body ignores
     * the receiver and only places one Text.
     */
    internal val unblockText: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.chat_action_unblock))
    }

    /**
     * Modifier.size(20.dp) replaces the default size that Icon applies when given no size, so this
     * icon is drawn smaller than the other icons here.
     */
    internal val scheduleIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -1942084027,
        tracked = false,
        block = @Composable { ->
            Icon(
                imageVector = Icons.Filled.Schedule,
                contentDescription = stringResource(R.string.chat_schedule),
                modifier = Modifier.size(20.dp),
            )
        },
    ) as @Composable () -> Unit

    internal val deleteMessageTitle: @Composable () -> Unit = composableLambdaInstance(
        key = 1043231677,
        tracked = false,
        block = @Composable { ->
            Text(text = stringResource(R.string.chat_delete_message_title))
        },
    ) as @Composable () -> Unit

    /**
     * Uses a different resource from deleteMessageTitle, so the button label and the dialog title
     * can change independently.
     */
    internal val deleteMessageText: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.chat_action_delete))
    }

    /**
     * deleteCancelText, dialogCancelText and `lambda$-509337362` show the same resource but are
     * separate instances. Editing one leaves the other two unchanged.
     */
    internal val deleteCancelText: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.chat_action_cancel))
    }

    internal val jumpToDateText: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.chat_action_jump))
    }

    internal val dialogCancelText: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.chat_action_cancel))
    }

    /**
     * Wrapped rather than given a RowScope receiver, so it fits slots typed as a plain composable,
     * such as a dialog body.
     */
    internal val blockedUserMessage: @Composable () -> Unit = composableLambdaInstance(
        key = 29120218,
        tracked = false,
        block = @Composable { ->
            Text(text = stringResource(R.string.chat_block_user_message))
        },
    ) as @Composable () -> Unit

    internal val startGroupCallTitle: @Composable () -> Unit = composableLambdaInstance(
        key = 1140578074,
        tracked = false,
        block = @Composable { ->
            Text(text = stringResource(R.string.chat_start_group_call_title))
        },
    ) as @Composable () -> Unit

    /**
     * Shows only a message; any choice between call types is made by whoever places this slot.
     */
    internal val groupCallTypeMessage: @Composable () -> Unit = composableLambdaInstance(
        key = 61569017,
        tracked = false,
        block = @Composable { ->
            Text(text = stringResource(R.string.chat_group_call_type_message))
        },
    ) as @Composable () -> Unit

    internal val searchPlaceholder: @Composable () -> Unit = composableLambdaInstance(
        key = -1087241770,
        tracked = false,
        block = @Composable { ->
            Text(text = stringResource(R.string.chat_search_placeholder))
        },
    ) as @Composable () -> Unit

    /**
     * contentDescription is null, so accessibility services skip this icon. Any label has to come
     * from the surrounding field, for example searchPlaceholder.
     */
    internal val `lambda$83966901`: @Composable () -> Unit = composableLambdaInstance(
        key = 83966901,
        tracked = false,
        block = @Composable { ->
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
            )
        },
    ) as @Composable () -> Unit

    /**
     * Paired with `lambda$-1749737808`: up and down arrows labelled previous and next for stepping
     * through search results.
     */
    internal val `lambda$2074120889`: @Composable () -> Unit = composableLambdaInstance(
        key = 2074120889,
        tracked = false,
        block = @Composable { ->
            Icon(
                imageVector = Icons.Default.KeyboardArrowUp,
                contentDescription = stringResource(R.string.chat_search_previous),
            )
        },
    ) as @Composable () -> Unit

    internal val `lambda$-1749737808`: @Composable () -> Unit = composableLambdaInstance(
        key = -1749737808,
        tracked = false,
        block = @Composable { ->
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = stringResource(R.string.chat_search_next),
            )
        },
    ) as @Composable () -> Unit

    /**
     * Uses the Close vector with the search-close description. `lambda$241180066` reuses the same
     * vector under the cancel description.
     */
    internal val `lambda$65749681`: @Composable () -> Unit = composableLambdaInstance(
        key = 65749681,
        tracked = false,
        block = @Composable { ->
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(R.string.chat_search_close),
            )
        },
    ) as @Composable () -> Unit

    /**
     * Another cancel label with a RowScope receiver; its body is the same as dialogCancelText.
     */
    internal val `lambda$-509337362`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.chat_action_cancel))
    }

    /**
     * Smaller at 18.dp and tinted with onSurfaceVariant. The tint comes from MaterialTheme when
     * the slot is composed, so it follows the theme in effect where the caller places it.
     */
    internal val `lambda$241180066`: @Composable () -> Unit = composableLambdaInstance(
        key = 241180066,
        tracked = false,
        block = @Composable { ->
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(R.string.chat_action_cancel),
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
    ) as @Composable () -> Unit
}
