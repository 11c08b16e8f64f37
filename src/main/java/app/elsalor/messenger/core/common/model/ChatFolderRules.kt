/*
 * Folder membership rules held as three string lists, each empty by default.
 */
package app.elsalor.messenger.core.common.model

data class ChatFolderRules(
    val include: List<String> = emptyList(),
    val includeChatIds: List<String> = emptyList(),
    val excludeChatIds: List<String> = emptyList()
)
