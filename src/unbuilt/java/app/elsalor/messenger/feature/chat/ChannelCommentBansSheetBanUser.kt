/*
 * Sends a comment ban for the target user through the callback, then merges the returned ban into
 * the shared list and resets the form; busy brackets the call and any non-cancellation failure is
 * shown as a message.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.model.UserSearchResult
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Imposta (oppure sostituisce) il ban commenti per l'account selezionato.
internal suspend fun banUser(
    onBanUser: suspend (String, String?, String) -> ChannelCommentBan,
    target: String,
    until: String,
    genericError: String,
    busy: MutableState<Boolean>,
    actionError: MutableState<String?>,
    reason: MutableState<String>,
    bans: MutableState<List<ChannelCommentBan>>,
    editing: MutableState<Boolean>,
    userId: MutableState<String>,
    username: MutableState<String>,
    displayName: MutableState<String>,
    avatar: MutableState<String>,
    query: MutableState<String>,
    days: MutableState<Int>,
    customDate: MutableState<String>,
    results: MutableState<List<UserSearchResult>>,
) {
    busy.value = true
    actionError.value = null
    try {
        // A reason made only of spaces is sent as null rather than as an empty string.
        val cleanReason = reason.value.trim().ifEmpty { null }
        val created = onBanUser(target, cleanReason, until)
        currentCoroutineContext().ensureActive()

        // Any earlier ban for the same user is dropped before the new one is appended, so the list
        // keeps one entry per target.
        bans.value = bans.value.filterNot { it.userId == target } + created
        editing.value = false
        resetForm(
            userId, username, displayName, avatar, query, reason,
            days, customDate, results, actionError,
        )
    } catch (cause: Exception) {
        // Cancellation is rethrown, so it is never shown as an error and the form is not reset.
        if (cause is CancellationException) throw cause
        actionError.value = cause.message ?: genericError
    } finally {
        busy.value = false
    }
}
