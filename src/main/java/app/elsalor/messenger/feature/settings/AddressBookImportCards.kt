/*
 * Imports a parsed contact report, then clears the preview and returns to the list view.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.ContactImportReport

internal suspend fun finishImport(
    importCards: suspend (ContactImportReport) -> Unit,
    report: ContactImportReport,
    parsed: MutableState<ContactImportReport?>,
    viewState: MutableState<String>,
) {
    importCards(report)
    // These resets run only after importCards returns normally.
    parsed.value = null
    viewState.value = "list"
}
