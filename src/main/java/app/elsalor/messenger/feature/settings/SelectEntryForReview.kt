package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.AddressEntry

// invoked when the user selects an entry; opens it in the review view
internal class SelectEntryForReview(
  private val entry: AddressEntry,
  private val selectedId: MutableState<String?>,
  private val view: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    // The "review" view name is a plain string, so a typo here still compiles.
    selectedId.value = entry.id
    view.value = "review"
  }
}
