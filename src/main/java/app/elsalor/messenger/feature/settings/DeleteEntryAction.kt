/*
 * Click handler that hides the entry's actions menu and stores the entry as the one pending
 * deletion in shared state.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.AddressEntry

// invoked when the user wants to remove entry
internal class DeleteEntryAction(
  private val entry: AddressEntry,
  private val actions: MutableState<Boolean>,
  private val deleteEntry: MutableState<AddressEntry?>
) : () -> Unit {
  override fun invoke() {
    actions.value = false
    // Assigning replaces any entry stored by an earlier click.
    deleteEntry.value = entry
  }
}
