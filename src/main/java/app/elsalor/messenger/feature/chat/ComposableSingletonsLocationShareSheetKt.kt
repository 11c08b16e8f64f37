/*
 * Holds five fixed composable lambdas for a location sharing sheet, each a property of a singleton
 * object and so created once. Each shows one string resource as text, read when composed. Four
 * take a RowScope receiver and so fit button-style content slots; one takes no receiver.
 */
@file:Suppress(
    "all",
    "RedundantUnitExpression",
    "RedundantVisibilityModifier",
    "RedundantSuppression",
)

package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.feature.chat.R

internal object ComposableSingletonsLocationShareSheetKt {
  public val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.location_find_again))
  }

  public val `lambda-2`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.location_manual))
  }

  /**
   * Having no receiver, it suits plain composable slots such as a text field placeholder.
   */
  public val `lambda-3`: @Composable () -> Unit = {
    Text(stringResource(R.string.location_label_placeholder))
  }

  public val `lambda-4`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.chat_action_cancel))
  }

  public val `lambda-5`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.location_send))
  }
}
