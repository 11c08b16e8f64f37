package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

// invoked when the user wants to show the entry's actions menu
internal class ShowActions(private val actions: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    // Opens the menu; HideActions and the rename and delete actions close it.
    actions.value = true
  }
}
