/*
 * Keeps the language screen's back icon and list footer as composable lambdas. Both are built once
 * when the object initializes, so each use hands over the same instance.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Composable lambdas shared by the language screen. */
object LanguageScreenSingletons {
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription =
        stringResource(R.string.common_back))
  }

  /**
   * The LazyItemScope receiver lets this serve directly as a lazy list item's content, which only
   * wraps LanguageFooterHelp.
   */
  internal val footerHelpItem: @Composable LazyItemScope.() -> Unit = {
    LanguageFooterHelp()
  }
}
