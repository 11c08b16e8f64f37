package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.UserSearchResult
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar

// Composable bodies for the results list, the current selection, and the comment field
// counter and its handlers.
// Declared elsewhere in this file:
//   private fun isBusy(busy: MutableState<Boolean>): Boolean
//   private fun usernameOf(state: MutableState<String>): String
//   private fun displayNameOf(state: MutableState<String>): String
//   private fun avatarUrlOf(state: MutableState<String>): String
//   private fun commentTextOf(state: MutableState<String>): String
//   private fun resultsOf(state: MutableState<List<UserSearchResult>>): List<UserSearchResult>
//   private fun setUserId(state: MutableState<String>, s: String?)
//   private fun setUsername(state: MutableState<String>, s: String?)
//   private fun setDisplayName(state: MutableState<String>, s: String?)
//   private fun setAvatarUrl(state: MutableState<String>, s: String?)
//   private fun setQuery(state: MutableState<String>, s: String?)
//   private fun setCommentText(state: MutableState<String>, s: String?)
internal const val COMMENT_LIMIT: Int = 200

@Composable
fun ColumnScope.ChannelCommentBansResults(
    results: MutableState<List<UserSearchResult>>,
    userId: MutableState<String>,
    username: MutableState<String>,
    displayName: MutableState<String>,
    avatarUrl: MutableState<String>,
    query: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // At most the first 10 results are listed.
    for (result in resultsOf(results).take(10)) {
        // Rows ignore taps while busy. The click lambda is remembered and keyed on the result and
        // the target states, so it is rebuilt only when one of them changes.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(
                enabled = !isBusy(busy),
                onClick = remember(result, userId, username, displayName, avatarUrl, query) {
                    { selectUser(result, userId, username, displayName, avatarUrl, query) }
                }
            ).padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank display name falls back to the username, for both the avatar and the title.
            ElsalorAvatar((result.displayName.ifBlank { result.username }), imageUrl = result.avatarUrl)
            Column(modifier = Modifier.weight(1f)) {
                Text((result.displayName.ifBlank { result.username }))
                ManagementCaption("@" + result.username)
            }
        }
    }
}

private fun selectUser(
    result: UserSearchResult,
    userId: MutableState<String>,
    username: MutableState<String>,
    displayName: MutableState<String>,
    avatarUrl: MutableState<String>,
    query: MutableState<String>
) {
    setUserId(userId, result.id)
    setUsername(username, result.username)
    setDisplayName(displayName, result.displayName)
    setAvatarUrl(avatarUrl, result.avatarUrl)
    // The query is reset to empty once a user is picked.
    setQuery(query, "")
}

@Composable
fun ColumnScope.CurrentSelection(
    userId: MutableState<String>,
    username: MutableState<String>,
    displayName: MutableState<String>,
    avatarUrl: MutableState<String>,
    busy: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ElsalorAvatar(displayNameOf(displayName).ifBlank { usernameOf(username) }, imageUrl = avatarUrlOf(avatarUrl))
        Column(modifier = Modifier.weight(1f)) {
            Text(displayNameOf(displayName).ifBlank { usernameOf(username) })
            ManagementCaption("@" + usernameOf(username))
        }
        // Removing the selection is disabled while busy, like the result rows.
        IconButton(
            onClick = remember(userId) { { clearSelection(userId) } },
            enabled = !isBusy(busy)
        ) {
            ChannelCommentBansIcon()
        }
    }
}

/**
 * Only the id is cleared. The stored username, display name and avatar URL keep their old values
 * until the next selection overwrites them.
 */
private fun clearSelection(userId: MutableState<String>) {
    setUserId(userId, null)
}

private fun commentChanged(comment: MutableState<String>, text: String) {
    // Text past COMMENT_LIMIT is cut, not rejected. A 250-character paste keeps its first 200
    // characters, so the stored text never exceeds the limit.
    setCommentText(comment, text.take(COMMENT_LIMIT))
}

@Composable
private fun commentCounter(comment: MutableState<String>) {
    // Shows the current length against the limit, for example 37 and 200.
    Text(stringResource(R.string.group_manage_counter, commentTextOf(comment).length, COMMENT_LIMIT))
}
