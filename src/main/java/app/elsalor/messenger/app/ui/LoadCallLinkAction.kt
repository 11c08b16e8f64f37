package app.elsalor.messenger.app.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.elsalor.messenger.data.auth.account.HttpAccountRemoteDataSource

/**
 * Loads the caller's personal call link, or in a group chat fetches the group's call link and
 * copies it.
 */
internal suspend fun loadCallLinkAction(
    group: Pair<String, String>?, api: HttpAccountRemoteDataSource, personal: MutableState<String?>,
    context: Context, notice: MutableIntState,
) {
    if (group == null) {
        // A null group means the personal link is stored in state for display.
        personal.value = api.personalCallLink()
    } else {
        // The group link is not stored, only copied; the pair's first and second go to
        // groupCallLink in that order.
        copyCallLink(context, notice, api.groupCallLink(group.first, group.second))
    }
}
