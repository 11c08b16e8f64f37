/*
 * Parses a picked file using the current region, stores the report, and then switches the view to
 * "file".
 */
package app.elsalor.messenger.feature.settings

import android.net.Uri

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.ContactImportReport

internal suspend fun importFile(
    parseFile: suspend (Uri, String) -> ContactImportReport,
    uri: Uri,
    region: MutableState<String>,
    parsed: MutableState<ContactImportReport?>,
    view: MutableState<String>
) {
    parsed.value = parseFile(uri, region.value)
    // Set only after parseFile returns, so the file view never opens without a report.
    view.value = "file"
}
