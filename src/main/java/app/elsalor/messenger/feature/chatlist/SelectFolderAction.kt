/*
 * Selects a folder by passing its id to the folder callback. Clearing the selection passes null
 * instead.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.ChatFolder

internal class SelectFolderAction(
    private val onFolderSelect: (String?) -> Unit,
    private val folder: ChatFolder
) : () -> Unit {
    override fun invoke() {
        onFolderSelect(folder.id)
    }
}
