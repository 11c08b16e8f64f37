/*
 * Saves a group's editable settings, such as title, description, avatar and join options, for the
 * chat named by the route fixed at construction.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.navigation.AppRoute

private class UpdateGroupAction(
    private val groupChatRepository: app.elsalor.messenger.core.common.repository.ChatRepository,
    private val currentRoute: AppRoute
) {
    suspend operator fun invoke(
        title: String,
        description: String,
        avatarUrl: String?,
        avatarEncryptionKeyBase64: String,
        joinByLinkEnabled: Boolean,
        joinByRequestEnabled: Boolean
    ) {
        // Arguments pass through unchanged by name; only chatId is derived, from the route, which
        // must be AppRoute.Chat.
        groupChatRepository.updateGroup(
            chatId = (currentRoute as AppRoute.Chat).chatId,
            title = title,
            description = description,
            avatarUrl = avatarUrl,
            avatarEncryptionKeyBase64 = avatarEncryptionKeyBase64,
            joinByLinkEnabled = joinByLinkEnabled,
            joinByRequestEnabled = joinByRequestEnabled
        )
    }
}
