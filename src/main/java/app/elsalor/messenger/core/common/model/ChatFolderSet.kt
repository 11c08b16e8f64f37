/*
 * Immutable snapshot of chat folders with a version number, defaulting to empty and zero.
 */
package app.elsalor.messenger.core.common.model

data class ChatFolderSet(
    val folders: List<ChatFolder> = emptyList(),
    val version: Int = 0
)
