/*
 * Holds composable lambdas that each render one string resource in a Text. They are kept as fields
 * of a singleton object, so every caller shares one instance per label instead of building a new
 * lambda. Most take a RowScope receiver for row-scoped slots.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Shared, non-capturing button and dialog labels of the synced wallpaper screen.
public object ComposableSingletonsSyncedWallpaperScreenKt {
  /**
   * Renders the same string as cancelText, but as a separate field and instance.
   */
  internal val `lambda$_956994755`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_cancel))
  }

  internal val `lambda$_834090818`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.wallpaper_use_current))
  }

  internal val `lambda$_616171275`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.wallpaper_keep_draft))
  }

  internal val `lambda$_711186881`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.wallpaper_refresh_error))
  }

  internal val leaveText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.walls_leave))
  }

  internal val stayText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.walls_stay))
  }

  /**
   * Renders the same string as resetBothText, but has no RowScope receiver, so it fits slots that
   * are not row-scoped.
   */
  internal val resetBothTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.walls_reset_both))
  }

  internal val resetBothHint: @Composable () -> Unit = {
    Text(text = stringResource(R.string.walls_reset_both_hint))
  }

  internal val resetBothText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.walls_reset_both))
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_cancel))
  }

  internal val retryText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.wallpaper_retry))
  }

  /**
   * Has no receiver, like resetBothTitle and resetBothHint, so it can fill a plain composable
   * slot.
   */
  internal val `lambda$897768950`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.walls_discard))
  }
}
