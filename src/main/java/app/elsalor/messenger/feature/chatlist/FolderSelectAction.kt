/*
 * Reports this folder's id to onFolderSelect when invoked, so it can serve as a click handler.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.ChatFolder

private class FolderSelectAction(
    private val onFolderSelect: (String) -> Unit,
    private val folder: ChatFolder
) : () -> Unit {
    override fun invoke() {
        onFolderSelect(folder.id)
    }
}
