/*
 * Fetches the comment bans of the channel whose chatId a chat profile route carries; any other
 * route makes the cast throw.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

private suspend fun loadChannelCommentBans(
    repository: ChatRepository,
    route: AppRoute
): List<ChannelCommentBan> = repository.getChannelCommentBans((route as AppRoute.ChatProfile).chatId)
