/*
 * Passes a chat id straight to the repository and returns its channel preview messages unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.core.common.repository.ChatRepository

suspend fun loadChannelPreviewMessages(
    repository: ChatRepository,
    chatId: String,
): List<ChatMessage> = repository.getChannelPreviewMessages(chatId)
