/*
 * Unlike its siblings, delegates to the chat repository's joinPublicGroup and returns its nullable
 * string result as is.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository

internal class JoinPublicGroup(
    private val repository: ChatRepository,
) : suspend (String) -> String? by repository::joinPublicGroup
