/*
 * Bridges a persisted entity link into the same live entry slot that external entries use.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.elsalor.messenger.app.ElsalorNativeApplication
import app.elsalor.messenger.app.PendingEntityLink
import app.elsalor.messenger.app.session.AppSessionUiState
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.core.navigation.ExternalEntryRequest
import app.elsalor.messenger.core.navigation.ExternalEntrySource
import app.elsalor.messenger.core.navigation.entityLink

/** Turns a stored pending entity link into authenticated external-entry navigation when no entry is queued. */
internal suspend fun runPendingEntityLinkEffect(
    application: ElsalorNativeApplication,
    sessionState: State<AppSessionUiState>,
    liveAuthenticatedEntry: MutableState<ExternalEntryRequest?>,
    pendingAuthenticatedEntry: MutableState<ExternalEntryRequest?>
) {
    // Runs only when authenticated and both entry slots are empty, so a queued external entry
    // takes priority and the stored link waits for a later run.
    if (sessionState.value !is AppSessionUiState.Authenticated ||
        liveAuthenticatedEntry.value != null ||
        pendingAuthenticatedEntry.value != null
    ) return
    // Returns without navigating when there is no stored record or its url is not accepted by
    // entityLink.
    val record = PendingEntityLink(application).read() ?: return
    val entityId = entityLink(record.optString("url")) ?: return
    // The request goes straight into the live slot, tagged as a deep link, with System.nanoTime()
    // supplying its id.
    liveAuthenticatedEntry.value = ExternalEntryRequest(
        System.nanoTime(),
        ExternalEntrySource.DeepLink,
        AppRoute.EntityLink(entityId)
    )
}
