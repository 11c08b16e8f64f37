package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.AddressEntry

// invoked when the user selects an entry; opens it in the review view
internal class SelectEntryForReviewDuplicate(
  private val entry: AddressEntry,
  private val selectedId: MutableState<String?>,
  private val view: MutableState<String>,
) : () -> Unit {
  /**
   * Same body as SelectEntryForReview; a change to one is not carried over to the other.
   */
  override fun invoke() {
    selectedId.value = entry.id
    view.value = "review"
  }
}
