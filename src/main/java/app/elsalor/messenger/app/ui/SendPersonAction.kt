/*
 * Runs the select callback for one person, sets the error flag on an ordinary failure, and clears
 * the sending flag in every case.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.AccountPerson

import java.util.concurrent.CancellationException

/** Sends the chosen person and surfaces failure. */
internal suspend fun sendPersonAction(
    select: suspend (AccountPerson) -> Unit,
    peer: AccountPerson,
    error: MutableState<Boolean>, sending: MutableState<Boolean>,
) {
    try {
        select(peer)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, because the general catch below
        // would otherwise swallow it.
        throw e
    } catch (e: Exception) {
        error.value = true
    } finally {
        // Runs on success, failure and cancellation alike.
        sending.value = false
    }
}
