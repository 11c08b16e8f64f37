/*
 * A no-argument handler for one AccountFile. When canPreview is set it calls onPreview and does
 * nothing if that is null; otherwise it opens the file.
 */
package app.elsalor.messenger.feature.settings

import app.elsalor.messenger.core.common.model.AccountFile

internal class AccountFilePreviewAction(
    private val canPreview: Boolean,
    private val onPreview: ((AccountFile) -> Unit)?,
    private val file: AccountFile,
    private val onOpen: (AccountFile) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (canPreview) {
            onPreview?.invoke(file) ?: return
        } else {
            onOpen(file)
        }
    }
}
