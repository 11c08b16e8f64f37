/*
 * Holds fixed composable lambdas for group management UI: a back arrow icon, button labels, an
 * empty-members message, a removal dialog title and an unblock icon. Each is a property of a
 * singleton object, so each lambda is created once and the same instance can be passed to every
 * caller. Except for the last one, each reads its text from string resources when composed, so it
 * follows the current locale.
 */
@file:Suppress(
    "all",
    "RedundantUnitExpression",
    "RedundantVisibilityModifier",
    "RedundantSuppression",
)

package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.feature.chat.R

internal object ComposableSingletonsGroupMembersSheetKt {
  public val `lambda-1`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.group_manage_back),
    )
  }

  /**
   * The RowScope receiver fits it to the content slot of Row-based composables such as Material 3
   * buttons.
   */
  public val retryText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.group_manage_retry))
  }

  /**
   * Runs only inside a lazy list item; the 16.dp padding and onSurfaceVariant colour set it apart
   * as secondary text.
   */
  public val noMembersItem: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = stringResource(R.string.group_manage_empty_members),
      modifier = Modifier.padding(16.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  public val removeMemberTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.group_manage_remove_member_title))
  }

  /**
   * The error colour marks this as the destructive action, unlike the plain cancel label below.
   */
  public val removeMemberText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.group_manage_remove_member), color = MaterialTheme.colorScheme.error)
  }

  public val cancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.group_manage_cancel))
  }

  /**
   * Icons.Default is an alias for Icons.Filled, so this is the filled lock-open icon.
   */
  public val unblockIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.LockOpen,
        contentDescription = stringResource(R.string.group_manage_ban_unblock))
  }

  /**
   * The text is a literal, not a string resource, so it shows the same in every locale.
   */
  public val `lambda-8`: @Composable () -> Unit = {
    Text("@username")
  }
}
