/*
 * Holds the fixed pieces of the call history UI as composable lambdas: icons, filter and action
 * labels, a section header, a drag handle and the clear dialog text. Each is built once, when the
 * object is first used, by composableLambdaInstance with its own integer key and tracked = false.
 * It is then cast to a plain function taking a Composer and an Int, with a scope receiver first
 * for the row and lazy item ones. None reads outside state, so every caller shares one instance.
 * Text comes from string resources and colours from MaterialTheme, so each follows locale and
 * theme at composition time.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

/** Stateless composable lambdas of the call history screen, created once and shared. */
@Suppress("UNCHECKED_CAST")
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
object ComposableSingletonsCallHistoryScreenKt {
    /**
     * The key must differ from every other key here, because the runtime uses it to tell these
     * groups apart. The cast to Function2<Composer, Int, Unit> gives the plain form that a
     * composable slot without a receiver takes, with the Int carrying change flags.
     */
    internal val `lambda$-507810061` = composableLambdaInstance(
        key = -507810061,
        tracked = false,
        block = @Composable {
            // Tinted onBackground, so the overflow icon matches content drawn on the screen
            // background.
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = stringResource(R.string.call_history_more_options),
                tint = MaterialTheme.colorScheme.onBackground
            )
        }
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$-719024548` = composableLambdaInstance(
        key = -719024548,
        tracked = false,
        block = @Composable {
            Text(text = stringResource(R.string.call_history_clear_all))
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Neither filter label reads selection state, so each renders the same whether its filter is
     * active or not.
     */
    internal val `lambda$-949329259` = composableLambdaInstance(
        key = -949329259,
        tracked = false,
        block = @Composable {
            Text(text = stringResource(R.string.call_history_filter_all))
        }
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$-1399365634` = composableLambdaInstance(
        key = -1399365634,
        tracked = false,
        block = @Composable {
            Text(text = stringResource(R.string.call_history_filter_missed))
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Takes a LazyItemScope receiver that it ignores, which lets it be passed directly as lazy
     * list item content; it is cast to Function3 to match.
     */
    internal val `lambda$-2066719744` = composableLambdaInstance(
        key = -2066719744,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            val style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
            // Padding is uneven: md on both sides, sm above and xs below, so the header sits
            // closer to the rows after it than to what comes before.
            Text(
                text = stringResource(R.string.call_history_recent),
                modifier = Modifier
                    .padding(
                        start = ElsalorSpacing.md,
                        top = ElsalorSpacing.sm,
                        end = ElsalorSpacing.md,
                        bottom = ElsalorSpacing.xs,
                    ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = style
            )
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * The RowScope receiver fits a button-style content slot. The confirm label uses the theme's
     * error colour, unlike the cancel label below, which keeps the default.
     */
    internal val `lambda$274928268` = composableLambdaInstance(
        key = 274928268,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = stringResource(R.string.call_history_clear_confirm_action),
                color = MaterialTheme.colorScheme.error
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-513879410` = composableLambdaInstance(
        key = -513879410,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = stringResource(R.string.call_history_clear_cancel))
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Draws the default Material 3 drag handle, passing no arguments.
     */
    internal val `lambda$694804958` = composableLambdaInstance(
        key = 694804958,
        tracked = false,
        block = @Composable {
            BottomSheetDefaults.DragHandle()
        }
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$-2089481917` = composableLambdaInstance(
        key = -2089481917,
        tracked = false,
        block = @Composable {
            // Its description comes from the call group picker strings, not the call history ones.
            // It is tinted onSurfaceVariant, unlike the overflow icon's onBackground.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(R.string.call_group_picker_close),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Plain Text with the default style, so typography comes from whatever slot hosts it.
     */
    internal val `lambda$-1835294957` = composableLambdaInstance(
        key = -1835294957,
        tracked = false,
        block = @Composable {
            Text(text = stringResource(R.string.call_history_clear_confirm_title))
        }
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$2065268500` = composableLambdaInstance(
        key = 2065268500,
        tracked = false,
        block = @Composable {
            Text(text = stringResource(R.string.call_history_clear_confirm_message))
        }
    ) as Function2<Composer, Int, Unit>
}
