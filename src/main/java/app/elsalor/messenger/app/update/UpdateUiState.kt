/*
 * Holds Compose state for an update prompt, so readers recompose when a field changes. show opens
 * the prompt and also records it as pending; dismiss closes it unless it is mandatory.
 */
package app.elsalor.messenger.app.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class UpdateUiState {
    var activeInfo by mutableStateOf<UpdateInfo?>(null)
        private set
    var pendingInfo by mutableStateOf<UpdateInfo?>(null)
        private set
    var phase by mutableStateOf(UpdatePhase.Idle)
    var progress by mutableIntStateOf(0)
    var errorMessage by mutableStateOf<String?>(null)
    var mandatory by mutableStateOf(false)
        private set
    var pendingMandatory by mutableStateOf(false)
        private set

    /**
     * Resets phase, progress and error so a new prompt never inherits an earlier one's status;
     * pendingInfo keeps the info after dismissal.
     */
    fun show(info: UpdateInfo, mandatory: Boolean) {
        activeInfo = info
        this.mandatory = mandatory
        pendingInfo = info
        pendingMandatory = mandatory
        phase = UpdatePhase.Idle
        progress = 0
        errorMessage = null
    }

    fun dismiss() {
        if (mandatory) return
        activeInfo = null
        mandatory = false
        phase = UpdatePhase.Idle
        progress = 0
        errorMessage = null
    }
}
