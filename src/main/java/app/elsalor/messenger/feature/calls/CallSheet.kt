/*
 * Shows call content in a full-height modal bottom sheet, no wider than 560dp and with rounded
 * corners. The caller's screen density is read before the sheet opens and provided again inside
 * it. The content column is capped at 82% of the screen height minus 48dp. Dismissal is reported
 * through onDismiss.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CallSheet(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    CallInteractionScope {
        // Read here, outside the sheet, so the provider below can hand this same value to the
        // sheet content.
        val density = LocalDensity.current
        val configuration = LocalConfiguration.current
        // For example, an 800dp tall screen gives 656dp here, and the column below is then capped
        // at 608dp.
        val maxHeight = configuration.screenHeightDp.dp * .82F
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            sheetMaxWidth = 560.dp,
            shape = RoundedCornerShape(24.dp),
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            // Keep the caller's density inside the sheet's own window.
            CompositionLocalProvider(LocalDensity provides density) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = (maxHeight - 48.dp).coerceAtLeast(0.dp)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = content,
                )
            }
        }
    }
}
