/*
 * Holds call video view state as Compose state, so assignments recompose readers.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CallPresentationState {
    var view by mutableStateOf(CallVideoViewState())
}
