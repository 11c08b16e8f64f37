/*
 * Chat folder model plus two constant limits, which the ChatFolder class itself does not check.
 */
package app.elsalor.messenger.core.common.model

const val MAX_CHAT_FOLDERS = 30
const val MAX_CHAT_FOLDER_NAME_LEN = 32

data class ChatFolder(
    val id: String,
    val name: String,
    val emoji: String? = null,
    val order: Int = 0,
    val rules: ChatFolderRules = ChatFolderRules()
)
