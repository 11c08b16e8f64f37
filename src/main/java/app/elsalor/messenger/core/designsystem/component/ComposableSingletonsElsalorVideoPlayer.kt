/*
 * Provides two composable icon lambdas for video player controls, one to close and one to exit
 * fullscreen. Both use a white tint and a 22 dp size. Each is stored once in an object, so the
 * same instance can be passed to any composable slot.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsElsalorVideoPlayer {
  /**
   * Material default Close vector; screen readers announce its Russian contentDescription.
   */
  internal val closeIcon: @Composable (() -> Unit) = {
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Закрыть видео",
        modifier = Modifier.size(22.dp),
        tint = Color.White,
      )
  }

  /**
   * Same size and tint as closeIcon, so the two controls look alike; only the vector and its
   * description differ.
   */
  internal val exitFullscreenIcon: @Composable (() -> Unit) = {
      Icon(
        imageVector = Icons.Default.FullscreenExit,
        contentDescription = "Выйти из полноэкранного режима",
        modifier = Modifier.size(22.dp),
        tint = Color.White,
      )
  }

}
