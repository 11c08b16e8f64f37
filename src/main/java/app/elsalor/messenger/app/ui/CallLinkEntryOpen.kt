package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.elsalor.messenger.data.auth.account.HttpAccountRemoteDataSource

import org.json.JSONObject

/** Runs the open action of a call-link entry with the entry's target, callbacks and state. */
internal suspend fun openCallLinkEntry(
    personal: Boolean,
    target: JSONObject,
    userId: String,
    onSelf: () -> Unit,
    available: () -> Boolean,
    onDirect: (String, JSONObject, String, String) -> Unit,
    api: HttpAccountRemoteDataSource,
    token: String,
    callId: String,
    busy: MutableState<Boolean>,
    error: MutableIntState,
    onGroup: (String, String) -> Unit,
) = callLinkEntryOpen(
    personal = personal, target = target, userId = userId, onSelf = onSelf, available = available,
    onDirect = onDirect, api = api, token = token, callId = callId, busy = busy, error = error,
    onGroup = onGroup,
)
