/*
 * Holds the change password screen's composable lambdas. They are created once when the object
 * initializes, so every caller receives the same instance instead of a new lambda on each
 * recomposition.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Composable lambdas shared by the change password screen. */
object ChangePasswordScreenSingletons {
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription =
        stringResource(R.string.common_back))
  }

  /**
   * The RowScope receiver lets this lambda go straight into any slot whose content runs inside a
   * row.
   */
  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.change_password_cancel))
  }
}
