/*
 * Represents loading of a chat profile's shared content as one of three mutually exclusive states.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.core.common.model.ChatSharedContent

/** Состояние загрузки общего контента профиля чата. */
sealed interface ChatProfileSharedContentState {
    data object Loading : ChatProfileSharedContentState
    data class Content(val content: ChatSharedContent) : ChatProfileSharedContentState
    /**
     * Carries only text for display, not the underlying exception.
     */
    data class Error(val message: String) : ChatProfileSharedContentState
}
