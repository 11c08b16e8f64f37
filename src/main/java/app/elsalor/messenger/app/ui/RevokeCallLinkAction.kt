package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.elsalor.messenger.app.R
import app.elsalor.messenger.data.auth.account.HttpAccountRemoteDataSource

/** Revokes the caller's personal call link, clears it and shows the revoked notice. */
internal suspend fun revokeCallLinkAction(
    api: HttpAccountRemoteDataSource, personal: MutableState<String?>, notice: MutableIntState,
) {
    api.revokeCallLink()
    // Reached only if the revoke call returns; if it throws, the link stays shown and no notice
    // appears.
    personal.value = null
    notice.intValue = R.string.r17_revoked
}
