/*
 * Lifts a user's comment ban through the given callback and, once it succeeds, drops every entry
 * with that user id from the shared ban list; busy stays true for the whole call and any failure
 * becomes a message.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.ChannelCommentBan
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun unbanUser(
    onUnbanUser: suspend (String) -> Unit,
    ban: ChannelCommentBan,
    genericError: String,
    busy: MutableState<Boolean>,
    actionError: MutableState<String?>,
    bans: MutableState<List<ChannelCommentBan>>,
) {
    busy.value = true
    actionError.value = null
    try {
        onUnbanUser(ban.userId)
        // Throws if cancelled during the callback, so the list is left unchanged.
        currentCoroutineContext().ensureActive()
        bans.value = bans.value.filterNot { it.userId == ban.userId }
    } catch (cause: Exception) {
        if (cause is CancellationException) throw cause
        actionError.value = cause.message ?: genericError
    } finally {
        busy.value = false
    }
}
