package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

// invoked when the entry's actions menu is dismissed
internal class HideActions(private val actions: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    // Rename and delete also clear this flag before changing their own state.
    actions.value = false
  }
}
