/*
 * Holds the state and helpers behind the channel comment ban sheet, with each value kept in its
 * own Compose MutableState. The factories seed the ban form, using an optional prefill to start
 * with a chosen user. launchReload fetches the ban list in a coroutine and records loading and
 * error state around the call. handleBack and resetForm decide what back does: clear the form or
 * dismiss the sheet. The small getters and setters at the end only read or write each state's
 * value, so any write recomposes whatever reads it.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.model.UserSearchResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// Initial values of the ban form; a prefill opens the form with the given user already chosen.
private fun createPrefillFlagState(prefill: ChannelCommentBanPrefill?): MutableState<Boolean> =
    mutableStateOf(prefill != null)

/**
 * A missing prefill gives null here and for the avatar, but empty strings for the username and
 * display name, which are non-null states.
 */
private fun createPrefillUserIdState(prefill: ChannelCommentBanPrefill?): MutableState<String?> =
    mutableStateOf(prefill?.userId)

private fun createPrefillUsernameState(prefill: ChannelCommentBanPrefill?): MutableState<String> =
    mutableStateOf(prefill?.username.orEmpty())

private fun createPrefillDisplayNameState(prefill: ChannelCommentBanPrefill?): MutableState<String> =
    mutableStateOf(prefill?.displayName.orEmpty())

private fun createPrefillAvatarUrlState(prefill: ChannelCommentBanPrefill?): MutableState<String?> =
    mutableStateOf(prefill?.avatarUrl)

private fun createEmptyReasonState(): MutableState<String> =
    mutableStateOf("")

private fun createEmptySearchQueryState(): MutableState<String> =
    mutableStateOf("")

/**
 * Must stay in step with the 7 that resetForm writes, or a reset form would differ from a fresh
 * one.
 */
private fun createDefaultLimitState(): MutableState<Int?> =
    mutableStateOf<Int?>(7)

private fun createEmptyNoteState(): MutableState<String> =
    mutableStateOf("")

/**
 * Runs the fetch in a new coroutine on the given scope and returns at once. A failure is shown
 * through loadError and never thrown to the caller.
 */
private fun launchReload(
    scope: CoroutineScope,
    onGetBans: suspend () -> List<ChannelCommentBan>,
    genericError: String,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    bans: MutableState<List<ChannelCommentBan>>,
) {
    scope.launch {
        setLoading(loading, true)
        // Clears an earlier failure first, so a retry does not keep showing the old message while
        // it loads.
        setLoadError(loadError, null)
        try {
            val loaded = onGetBans()
            // If the scope was cancelled while onGetBans ran, this throws before the result is
            // stored, so a closed sheet never receives late data.
            currentCoroutineContext().ensureActive()
            setBans(bans, loaded)
        } catch (error: Exception) {
            // Cancellation must be rethrown, not shown as a load error, so the coroutine ends
            // normally.
            if (error is CancellationException) throw error
            // An exception with a null message falls back to genericError; for example, a bare
            // exception with no message shows genericError.
            setLoadError(loadError, error.message ?: genericError)
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner never stays on.
            setLoading(loading, false)
        }
    }
}

/**
 * Puts every form field back to the values a null prefill would give, and also empties the search
 * results and the selected ban id. It leaves the loaded bans, loading flag and confirmingExit
 * untouched, so callers clear that flag themselves.
 */
private fun resetForm(
    selectedUserId: MutableState<String?>,
    username: MutableState<String>,
    displayName: MutableState<String>,
    avatarUrl: MutableState<String?>,
    searchQuery: MutableState<String>,
    reason: MutableState<String>,
    limit: MutableState<Int?>,
    note: MutableState<String>,
    searchResults: MutableState<List<UserSearchResult>>,
    selectedBanId: MutableState<String?>,
) {
    setSelectedUserId(selectedUserId, null)
    setUsername(username, "")
    setDisplayName(displayName, "")
    setAvatarUrl(avatarUrl, null)
    setSearchQuery(searchQuery, "")
    setReason(reason, "")
    setLimit(limit, 7)
    setNote(note, "")
    setSearchResults(searchResults, emptyList())
    setSelectedBanId(selectedBanId, null)
}

/**
 * Handles back: ignored while locked; in the open form it asks to discard unsaved input,
 * or closes and resets the form; otherwise it dismisses the sheet.
 */
private fun handleBack(
    confirmBeforeExit: Boolean,
    onDismiss: () -> Unit,
    dismissLocked: MutableState<Boolean>,
    confirmingExit: MutableState<Boolean>,
    discardDialogShown: MutableState<Boolean>,
    selectedUserId: MutableState<String?>,
    username: MutableState<String>,
    displayName: MutableState<String>,
    avatarUrl: MutableState<String?>,
    searchQuery: MutableState<String>,
    reason: MutableState<String>,
    limit: MutableState<Int?>,
    note: MutableState<String>,
    searchResults: MutableState<List<UserSearchResult>>,
    selectedBanId: MutableState<String?>,
) {
    if (isDismissLocked(dismissLocked)) return
    when {
        // Example: confirmingExit true with confirmBeforeExit true shows the discard dialog and
        // changes nothing else. With confirmBeforeExit false, the next branch resets the form
        // instead.
        isConfirmingExit(confirmingExit) && confirmBeforeExit -> setDiscardDialogShown(discardDialogShown, true)
        isConfirmingExit(confirmingExit) -> {
            setConfirmingExit(confirmingExit, false)
            // The sheet stays open here; only the else branch calls onDismiss.
            resetForm(selectedUserId, username, displayName, avatarUrl, searchQuery, reason, limit, note, searchResults, selectedBanId)
        }
        else -> onDismiss()
    }
}

/**
 * Only stores the text; nothing in this helper starts a search or clears the old results.
 */
private fun onSearchQueryChanged(state: MutableState<String>, text: String) {
    setSearchQuery(state, text)
}

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun bansOf(state: MutableState<List<ChannelCommentBan>>): List<ChannelCommentBan> = state.value

private fun loadErrorOf(state: MutableState<String?>): String? = state.value

private fun selectedUserIdOf(state: MutableState<String?>): String? = state.value

private fun searchQueryOf(state: MutableState<String>): String = state.value

private fun searchResultsOf(state: MutableState<List<UserSearchResult>>): List<UserSearchResult> = state.value

private fun isSearching(state: MutableState<Boolean>): Boolean = state.value

private fun setSearching(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isDiscardDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setDiscardDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isConfirmingExit(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmingExit(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isDismissLocked(state: MutableState<Boolean>): Boolean = state.value

private fun setDismissLocked(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun selectedBanIdOf(state: MutableState<String?>): String? = state.value

private fun usernameOf(state: MutableState<String>): String = state.value

private fun displayNameOf(state: MutableState<String>): String = state.value

private fun avatarUrlOf(state: MutableState<String?>): String? = state.value

private fun reasonOf(state: MutableState<String>): String = state.value

private fun limitOf(state: MutableState<Int?>): Int? = state.value

private fun noteOf(state: MutableState<String>): String = state.value

/**
 * Holds a whole ban object in its own state, apart from the id-only state read by selectedBanIdOf.
 */
private fun selectedBanOf(state: MutableState<ChannelCommentBan?>): ChannelCommentBan? = state.value
