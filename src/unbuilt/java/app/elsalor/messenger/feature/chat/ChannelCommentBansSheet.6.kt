/*
 * Provides the actions and small composables for a sheet that bans and unbans users from channel
 * comments. submitBanOnConfirm turns the chosen duration into an expiry string. It reports any
 * failure through the error state; otherwise it launches submitBanCoroutine in the caller's scope
 * and passes every form state along, so that coroutine can update and clear the form. The buttons
 * change the shared MutableState objects only through the setters below, and Compose recomposes
 * whatever reads those states. UnblockButton dismisses the selection before it decides whether to
 * launch an unban.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.model.UserSearchResult

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part 6 of the file-level functions of the chat ban sheet. It holds the
// error text, the submit and unblock actions, the button bodies and the state setters.
// Members used here but declared in other parts:
// private fun isSubmitting(state: MutableState<Boolean>): Boolean
// fun setPickerOpen(state: MutableState<Boolean>, value: Boolean)
// private fun targetUserId(state: MutableState<String>): String?
// private fun durationDays(state: MutableState<Int?>): Int?
// private fun untilDate(state: MutableState<String>): String
// private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean)
// resetBanForm, ChannelCommentBansContent, ChannelCommentBansSheet
@Composable
private fun ErrorMessageText(
    message: String,
) = Text(
    text = message,
    color = MaterialTheme.colorScheme.onErrorContainer,
    modifier = Modifier.padding(16.dp),
)

/**
 * Called when the user confirms a ban. The expiry is computed up front, so a bad date is reported
 * here and no coroutine is started for it.
 */
private fun submitBanOnConfirm(
    scope: CoroutineScope,
    targetUserIdState: MutableState<String?>,
    durationDaysState: MutableState<Int?>,
    untilDateState: MutableState<String>,
    failureMessage: String,
    errorState: MutableState<String?>,
    onBan: suspend (String, String?, String) -> Unit,
    reason: String,
    reasonState: MutableState<String>,
    isSubmittingState: MutableState<Boolean>,
    pickerOpenState: MutableState<Boolean>,
    confirmOpenState: MutableState<Boolean>,
    searchState: MutableState<String>,
    bansState: MutableState<List<ChannelCommentBan>>,
    selectedBanState: MutableState<ChannelCommentBan?>,
    searchResultsState: MutableState<List<UserSearchResult>>,
    durationTextState: MutableState<String>,
) {
    // With no target user chosen, the function returns without setting an error or launching
    // anything.
    val targetUserId = targetUserId(targetUserIdState) ?: return
    // runCatching catches a date that cannot be parsed and the require failure for a past date, so
    // neither exception reaches the click handler.
    val expiresAtResult = runCatching {
        // A null duration gives a null expiry. Any value other than null or -1 counts as days from
        // now: for example, 7 gives the current time plus seven days as an ISO offset string.
        when (durationDays(durationDaysState)) {
            null -> null
            // -1 selects the picked end date; the ban lasts through that whole day.
            -1 -> {
                // LocalDate.parse accepts only ISO yyyy-MM-dd text, so an empty or differently
                // formatted untilDate throws here.
                val picked = LocalDate.parse(untilDate(untilDateState))
                // Today passes this check because isBefore is false for an equal date; any earlier
                // day throws IllegalArgumentException.
                require(!picked.isBefore(LocalDate.now()))
                // Taking the start of the next day in the device's zone makes the expiry the
                // midnight that closes the picked day.
                picked
                    .plusDays(1)
                    .atStartOfDay(ZoneId.systemDefault())
                    .toOffsetDateTime()
                    .toString()
            }
            else -> OffsetDateTime.now().plusDays(durationDays(durationDaysState)!!.toLong()).toString()
        }
    }
    // On failure the user sees failureMessage in place of the exception text, and the function
    // returns before the launch, so the submitting flag is left unchanged.
    expiresAtResult.exceptionOrNull()?.let {
        setErrorMessage(errorState, failureMessage)
        return
    }
    // This is null only when no duration was chosen, and that null is passed on to onBan as its
    // second argument.
    val expiresAt = expiresAtResult.getOrNull()
    // The coroutine can outlive this call; it gets the states themselves rather than their values.
    scope.launch {
        submitBanCoroutine(
            onBan = onBan,
            targetUserId = targetUserId,
            expiresAt = expiresAt,
            reason = reason,
            reasonState = reasonState,
            errorState = errorState,
            isSubmittingState = isSubmittingState,
            pickerOpenState = pickerOpenState,
            confirmOpenState = confirmOpenState,
            targetUserIdState = targetUserIdState,
            searchState = searchState,
            bansState = bansState,
            selectedBanState = selectedBanState,
            searchResultsState = searchResultsState,
            durationDaysState = durationDaysState,
            untilDateState = untilDateState,
            durationTextState = durationTextState,
        )
    }
}

@Composable
private fun RowScope.BanButtonLabel(isSubmittingState: MutableState<Boolean>) {
    // While a submission runs, the label becomes a 20dp spinner with a 2dp stroke in place of the
    // text.
    if (isSubmitting(isSubmittingState)) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text(stringResource(R.string.group_manage_ban_block))
    }
}

/**
 * Both dialogs are closed before the fields are reset, so neither stays open over an emptied form.
 */
@Composable
private fun ResetButton(
    pickerOpenState: MutableState<Boolean>,
    reasonState: MutableState<String>,
    targetUserIdState: MutableState<String?>,
    durationDaysState: MutableState<Int?>,
    untilDateState: MutableState<String>,
    errorState: MutableState<String?>,
    searchState: MutableState<String>,
    selectedBanState: MutableState<ChannelCommentBan?>,
    searchResultsState: MutableState<List<UserSearchResult>>,
    confirmOpenState: MutableState<Boolean>,
    isSubmittingState: MutableState<Boolean>,
    durationTextState: MutableState<String>,
) = TextButton(
    onClick = {
        setConfirmOpen(confirmOpenState, false)
        setPickerOpen(pickerOpenState, false)
        resetBanForm(
            reasonState = reasonState,
            targetUserIdState = targetUserIdState,
            durationDaysState = durationDaysState,
            untilDateState = untilDateState,
            errorState = errorState,
            searchState = searchState,
            selectedBanState = selectedBanState,
            searchResultsState = searchResultsState,
            isSubmittingState = isSubmittingState,
            durationTextState = durationTextState,
        )
    },
) {
    Text(stringResource(R.string.group_manage_ban_reset))
}

/**
 * Only closes the confirm dialog and leaves every form field as it is.
 */
@Composable
private fun CancelButton(confirmOpenState: MutableState<Boolean>) = TextButton(
    onClick = { setConfirmOpen(confirmOpenState, false) },
) { Text(stringResource(R.string.group_manage_pin_cancel)) }

/**
 * The selection is cleared first, which dismisses the unblock prompt. If a submission is already
 * running, the click does nothing more.
 */
@Composable
private fun UnblockButton(
    scope: CoroutineScope,
    onUnban: suspend (String) -> Unit,
    ban: ChannelCommentBan,
    banReason: String,
    selectedBanState: MutableState<ChannelCommentBan?>,
    isSubmittingState: MutableState<Boolean>,
    bansState: MutableState<List<ChannelCommentBan>>,
    searchState: MutableState<String>,
) = TextButton(
    onClick = {
        setSelectedBan(selectedBanState, null)
        if (!isSubmitting(isSubmittingState)) {
            // The unban runs in the caller's scope, and unblockBanCoroutine receives the list and
            // search states so it can update them afterwards.
            scope.launch {
                unblockBanCoroutine(
                    onUnban = onUnban,
                    ban = ban,
                    banReason = banReason,
                    isSubmittingState = isSubmittingState,
                    bansState = bansState,
                    searchState = searchState,
                )
            }
        }
    },
) { Text(stringResource(R.string.shared_media_confirm)) }

/**
 * Uses the username when displayName is empty or only whitespace.
 */
@Composable
private fun BanTitle(ban: ChannelCommentBan) = Text(
    stringResource(
        R.string.group_manage_ban_unblock_title,
        ban.displayName.ifBlank { ban.username },
    ),
)

/**
 * Dismisses the prompt by clearing the selected ban; no request is made.
 */
@Composable
private fun ClearSelectionButton(selectedBanState: MutableState<ChannelCommentBan?>) =
    TextButton(
        onClick = {
            setSelectedBan(selectedBanState, null)
        },
    ) { Text(stringResource(R.string.shared_media_cancel)) }

/**
 * Each setter writes value directly. Compose then recomposes readers of that state, and replacing
 * a list with an equal one still makes the assignment.
 */
fun setBans(
    state: MutableState<List<ChannelCommentBan>>,
    bans: List<ChannelCommentBan>,
) {
    state.value = bans
}

private fun setNoteText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Passing null clears the message.
 */
fun setErrorMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setTargetUserId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDraftText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFilterText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setUsernameText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDisplayNameText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDurationDays(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setUntilDate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSearchResults(
    state: MutableState<List<UserSearchResult>>,
    results: List<UserSearchResult>,
) {
    state.value = results
}

/**
 * Passing null removes the selection that opens the unblock prompt.
 */
private fun setSelectedBan(
    state: MutableState<ChannelCommentBan?>,
    ban: ChannelCommentBan?,
) {
    state.value = ban
}
