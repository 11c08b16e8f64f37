/*
 * Subscribes to a channel through the repository and returns the string it yields.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository

suspend fun subscribeToChannel(
    repository: ChatRepository,
    chatId: String,
): String = repository.subscribeToChannel(chatId)
