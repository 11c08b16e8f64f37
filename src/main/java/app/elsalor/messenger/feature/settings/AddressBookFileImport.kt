/*
 * Saves the address-book settings with the current auto-import flag and region, then opens the
 * system file picker limited to vCard-style MIME types.
 */
package app.elsalor.messenger.feature.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.AddressBookState

internal suspend fun pickVcardFile(
    configure: suspend (Boolean, Boolean, String) -> Unit,
    state: AddressBookState,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    regionState: MutableState<String>,
) {
    configure(state.autoImport, true, regionState.value)
    // application/octet-stream lets files without a declared vCard type still be picked.
    launcher.launch(arrayOf("text/x-vcard", "text/vcard", "text/directory", "application/octet-stream"))
}
