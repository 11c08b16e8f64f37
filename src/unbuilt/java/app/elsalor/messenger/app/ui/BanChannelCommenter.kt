/*
 * Bans a commenter from a chat profile route's channel with a reason and note, returning the
 * repository's ChannelCommentBan.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

/**
 * commenterId is sent as targetUserId; other route types make the cast throw.
 */
private suspend fun banChannelCommenter(
    repository: ChatRepository,
    route: AppRoute,
    commenterId: String,
    reason: String,
    note: String
): ChannelCommentBan = repository.banChannelCommenter(
    chatId = (route as AppRoute.ChatProfile).chatId,
    targetUserId = commenterId,
    reason = reason,
    note = note
)
