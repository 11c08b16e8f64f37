/*
 * Models each stage of a user search as one closed set of states, so a `when` over them can be
 * exhaustive; only Results and Error carry data.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.UserSearchResult

sealed interface UserSearchUiState {
    data object Idle : UserSearchUiState
    data object Loading : UserSearchUiState
    data object Empty : UserSearchUiState
    data class Results(val users: List<UserSearchResult>) : UserSearchUiState
    data class Error(val message: String) : UserSearchUiState
}
