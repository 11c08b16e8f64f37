/*
 * Function object that closes the location bottom sheet by passing its coroutine scope, sheet
 * state and dismiss callback to dismiss on each invocation.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.material3.SheetState
import androidx.compose.material3.ExperimentalMaterial3Api
import kotlinx.coroutines.CoroutineScope

/** 关闭底部位置面板。 */
@OptIn(ExperimentalMaterial3Api::class)
internal class LocationDismissHandler(
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        dismiss(scope, sheetState, onDismiss)
    }
}
