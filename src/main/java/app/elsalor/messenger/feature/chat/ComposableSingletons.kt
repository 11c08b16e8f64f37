/*
 * Provides fixed Compose content for a comment-ban management screen: icons, field labels, a
 * date-format placeholder, button bodies and unsaved-changes dialog text. Each value is a
 * composable lambda that reads its text from string resources when drawn, so it follows the
 * current locale. The `() -> Unit` values fit plain slots such as icons, labels and titles. The
 * `RowScope.() -> Unit` values fit Row-based content such as button bodies.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Each lambda is created once, when its object is first used, so every caller gets the same
 * instance rather than a new lambda on each composition.
 */
internal object ComposableSingletons {
    object ChannelCommentBansSheet {
        /**
         * The auto-mirrored arrow flips in right-to-left layouts, so "back" keeps pointing toward
         * the start edge.
         */
        val lambda1476511934: @Composable (() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = androidx.compose.ui.res.stringResource(R.string.group_manage_back)
            )
        }

        val lambda1967993752: @Composable (() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.group_manage_ban_search))
        }

        /**
         * An edit icon, but its content description is the change-user string, so screen readers
         * announce the action rather than the glyph.
         */
        val lambda1931233059: @Composable (() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.Edit,
                contentDescription = androidx.compose.ui.res.stringResource(R.string.group_manage_ban_change_user)
            )
        }

        val lambda1088045149: @Composable (() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.group_manage_ban_reason))
        }

        val lambda1745411439: @Composable (() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.group_manage_ban_date))
        }

        /**
         * This literal is not a string resource, so it stays the same in every locale and only
         * shows the expected date shape.
         */
        val lambda1694367824: @Composable (() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Text("YYYY-MM-DD")
        }

        /**
         * The icon's description is null because the text beside it already names the action, so a
         * screen reader does not say it twice.
         */
        val lambda36973080: @Composable (RowScope.() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.Add,
                contentDescription = null
            )
            // The 8 dp spacer is the only gap between the icon and the label, since Row adds no
            // spacing of its own here.
            androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(8.dp))
            androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.group_manage_ban_new))
        }

        val lambda1957568780: @Composable (RowScope.() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.group_manage_retry))
        }

        val lambda1467966085: @Composable (() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.LockOpen,
                contentDescription = androidx.compose.ui.res.stringResource(R.string.group_manage_ban_unblock)
            )
        }

        /**
         * This and the value at the end show the same cancel string, but they are separate
         * instances.
         */
        val lambda1861673462: @Composable (RowScope.() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.group_manage_cancel))
        }

        val lambda1198853690: @Composable (RowScope.() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.group_manage_continue_edit))
        }

        /**
         * The title and hint below are plain `() -> Unit` values, and the discard and
         * continue-editing values are RowScope bodies.
         */
        val lambda262410229: @Composable (() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.group_manage_unsaved_title))
        }

        val lambda820394292: @Composable (() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.group_manage_unsaved_hint))
        }

        val lambda82885564: @Composable (RowScope.() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.group_manage_discard))
        }

        /**
         * This is the text-only unblock label; the LockOpen icon above uses the same string as its
         * description.
         */
        val lambda469906031: @Composable (RowScope.() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.group_manage_ban_unblock))
        }

        val lambda777452141: @Composable (RowScope.() -> Unit) = @androidx.compose.runtime.Composable {
            androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.group_manage_cancel))
        }
    }
}
