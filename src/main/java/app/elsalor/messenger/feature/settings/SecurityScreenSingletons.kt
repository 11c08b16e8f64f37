/*
 * Holds the security screen's back arrow as one composable lambda, created once with the object
 * and reused on every read.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Composable lambdas shared by the security screen. */
object SecurityScreenSingletons {
  /**
   * The content description comes from the shared back string resource.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription =
        stringResource(R.string.common_back))
  }
}
