/*
 * Holds content lambdas for the auth screen in one object, so each is built once and shared by
 * every use. Three are row content for buttons and one is a plain title; each reads its text from
 * string resources when composed.
 */
package app.elsalor.messenger.feature.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAuthScreen {
  /**
   * Color.Unspecified tint keeps the Google drawable's own colors; an 18dp icon and an 8dp gap
   * come before the label.
   */
  internal val `lambda-1`: @Composable() (androidx.compose.foundation.layout.RowScope.() -> Unit)
      = { Icon(painter = painterResource(id = app.elsalor.messenger.core.designsystem.R.drawable.ic_google), contentDescription = null, modifier
          = Modifier.size(18.dp), tint = Color.Unspecified)
      Spacer(modifier = Modifier.width(8.dp))
      Text(text = stringResource(R.string.auth_action_login_google))
  }
  internal val `lambda-2`: @Composable() (() -> Unit)
      = { Text(text = stringResource(R.string.auth_google_username_title)) }
  /**
   * The RowScope receiver lets these two fill a button's content row.
   */
  internal val `lambda-3`: @Composable() (androidx.compose.foundation.layout.RowScope.() -> Unit)
      = { Text(text = stringResource(R.string.auth_action_continue)) }
  internal val `lambda-4`: @Composable() (androidx.compose.foundation.layout.RowScope.() -> Unit)
      = { Text(text = stringResource(R.string.auth_action_cancel)) }
  }
