/*
 * Adds the rows of the chat list's lazy list in a fixed order: an optional archive entry, a people
 * search section, a public chat search section, then the user's chats. The caller owns every
 * MutableState passed in. User and public search rows share the same openingResultId,
 * resultActionBusy and resultActionError holders, so a value written from one section is seen by
 * the other. Chat rows share the menu and pending delete and block holders. Click, delete, block
 * and report callbacks go to the row composables as given.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.core.common.model.UserSearchResult
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorChatListItem
import app.elsalor.messenger.feature.chatlist.model.ChatItem
import kotlinx.coroutines.CoroutineScope

/**
 * Runs as a LazyListScope extension, so it only registers items. Each key must be unique across
 * the whole list, which is why search rows use prefixed keys.
 */
internal fun LazyListScope.searchResultsItems(
    archiveEntry: ChatItem?,
    onArchiveClick: (() -> Unit)?,
    filter: ChatListFilter,
    publicSearchResults: List<PublicChatSearchResult>,
    chats: List<ChatItem>,
    query: String,
    isUserSearchPending: Boolean,
    userSearchResults: List<UserSearchResult>,
    isPublicSearchPending: Boolean,
    onUserSearchResultClick: (String, String) -> Unit,
    openingResultId: MutableState<String?>,
    scope: CoroutineScope,
    onStartChat: (String, String) -> Unit,
    resultActionError: MutableState<String?>,
    resultActionBusy: MutableState<Boolean>,
    onPublicChatClick: (String, String) -> Unit,
    onPublicChatDelete: (String, String) -> Unit,
    onPublicChatReport: (String, String) -> Unit,
    onChatClick: (String) -> Unit,
    onChatBlock: (String, String) -> Unit,
    onChatDelete: (String, String) -> Unit,
    onChatOpenInternal: (String) -> Unit,
    chatMenuState: MutableState<String?>,
    pendingDeleteChat: MutableState<ChatItem?>,
    pendingBlockChat: MutableState<ChatItem?>,
    onChatReport: (String, String) -> Unit,
) {
    // The archive entry needs both an entry and a handler, and is dropped as soon as the query has
    // any non-blank text.
    if (archiveEntry != null && onArchiveClick != null && query.isBlank()) {
        item(key = "archive-entry") {
            ElsalorChatListItem(
                title = archiveEntry.name,
                preview = archiveEntry.preview,
                timestamp = archiveEntry.timestamp,
                onClick = onArchiveClick,
                unreadCount = archiveEntry.unreadCount,
            )
        }
    }
    // People search is hidden while only channels are listed.
    val showUserSearchSection =
        filter != ChatListFilter.Channels &&
            query.isNotBlank() &&
            (isUserSearchPending || userSearchResults.isNotEmpty())
    // Unlike the people section, this one ignores the filter. With the Channels filter and a query
    // of "news", only the public section can appear.
    val showPublicChatSearchSection =
        query.isNotBlank() && (isPublicSearchPending || publicSearchResults.isNotEmpty())
    // When neither section qualifies, no title or loading rows are added, and the list continues
    // straight to the chats.
    if (showUserSearchSection || showPublicChatSearchSection) {
        if (showUserSearchSection) {
            item(key = "user-search-title") { userSearchTitleContent() }
            // The loading row sits under the title and above any results, so earlier results stay
            // listed while a new search is pending.
            if (isUserSearchPending) {
                item(key = "user-search-loading") { userSearchLoadingContent() }
            }
            // The "user-" prefix keeps these keys apart from the chat keys below, which are raw
            // ids. A user id equal to a chat id would otherwise clash.
            items(userSearchResults, key = { "user-${it.id}" }) { result ->
                UserSearchResultRow(
                    result = result,
                    onResultClick = onUserSearchResultClick,
                    openingResultId = openingResultId,
                    scope = scope,
                    onStartChat = onStartChat,
                    actionError = resultActionError,
                    actionBusy = resultActionBusy,
                )
            }
        }
        if (showPublicChatSearchSection) {
            item(key = "public-search-title") {
                // The heading follows the filter: Channels gives the channels-only title, and any
                // other filter gives the groups-and-channels title.
                val publicTitle =
                    if (filter == ChatListFilter.Channels) {
                        stringResource(R.string.chatlist_section_public_channels)
                    } else {
                        stringResource(R.string.chatlist_section_public_groups_and_channels)
                    }
                Text(
                    text = publicTitle,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier =
                        Modifier.padding(
                            horizontal = 16.dp,
                            vertical = 8.dp,
                        ),
                )
            }
            // The loading row is added alongside any existing public results rather than replacing
            // them.
            if (isPublicSearchPending) {
                item(key = "public-search-loading") { publicSearchLoadingContent() }
            }
            // The "public-" prefix keeps these keys distinct from both the user result keys and
            // the raw chat ids.
            items(publicSearchResults, key = { "public-${it.id}" }) { publicChat ->
                PublicChatSearchResultRow(
                    publicChat = publicChat,
                    onClick = onPublicChatClick,
                    onDelete = onPublicChatDelete,
                    onReport = onPublicChatReport,
                    openingResultId = openingResultId,
                    scope = scope,
                    actionBusy = resultActionBusy,
                    actionError = resultActionError,
                )
            }
        }
    }
    // Chats are always appended after any search sections, whatever the query, so the caller
    // decides whether this list is already narrowed.
    items(chats, key = { it.id }) { chat ->
        ChatListEntry(
            chat = chat,
            onClick = onChatClick,
            onBlock = onChatBlock,
            onDelete = onChatDelete,
            onOpenInternal = onChatOpenInternal,
            menuState = chatMenuState,
            pendingDeleteChat = pendingDeleteChat,
            pendingBlockChat = pendingBlockChat,
            onReport = onChatReport,
        )
    }
}
