/*
 * Click handler that hides the actions menu, marks the entry as the one being renamed and prefills
 * the name field with its current card name.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.AddressEntry

// invoked when the user wants to rename the entry
internal class RenameEntryAction(
  private val entry: AddressEntry,
  private val actions: MutableState<Boolean>,
  private val renameEntry: MutableState<AddressEntry?>,
  private val newName: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    actions.value = false
    renameEntry.value = entry
    newName.value = entry.card.name
  }
}
