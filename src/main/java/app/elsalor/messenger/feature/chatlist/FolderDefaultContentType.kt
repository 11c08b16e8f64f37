/*
 * Content-type function for chat folders that returns null for every folder passed in.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.ChatFolder

@Suppress("KotlinConstantConditions")
class FolderDefaultContentType : (ChatFolder) -> Nothing? {
    override fun invoke(folder: ChatFolder): Nothing? = null
}
