/*
 * Holds one composable lambda that draws ElsalorPieChart with five fixed storage slices, each with
 * its own theme color, and a fixed center label, filling all available space. Because the lambda
 * is a val in an object, it is built once and the same instance is reused.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.elsalor.messenger.core.designsystem.theme.blue500
import app.elsalor.messenger.core.designsystem.theme.moss500
import app.elsalor.messenger.core.designsystem.theme.semanticError
import app.elsalor.messenger.core.designsystem.theme.semanticWarning
import app.elsalor.messenger.core.designsystem.theme.slate700

/**
 * The slice sizes add up to 1040 (256+512+128+96+48), but the center label "1.0 GB" is a literal
 * string and is not worked out from them.
 */
internal object ComposableSingletonsElsalorPieChart {
  // Sample chart with fixed storage categories.
  internal val samplePieChart: @Composable (() -> Unit) = {
      ElsalorPieChart(
        slices = listOf(PieSlice("Images", 256L, blue500), PieSlice("Videos", 512L, semanticWarning), PieSlice("Audio", 128L, moss500), PieSlice("Documents", 96L, slate700), PieSlice("Other", 48L, semanticError)),
        centerValue = "1.0 GB",
        modifier = Modifier.fillMaxSize(),
      )
  }

}
