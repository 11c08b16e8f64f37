/*
 * Resolves the account alert for a push recipient. It checks push preferences and the session
 * token kept in the keystore, then fetches an alert snapshot over HTTP. It returns the snapshot
 * together with that token only if the same session is still active afterward. The whole lookup is
 * bounded by an eight-second timeout, and any failure other than cancellation yields null.
 */
package app.elsalor.messenger.feature.push

import android.content.Context

import app.elsalor.messenger.data.auth.account.HttpAccountRemoteDataSource
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

internal object AccountAlertResolver {
    suspend fun resolve(
        context: Context,
        recipientId: String,
        apiBaseUrl: String? = PushPreferences.apiBaseUrl(context),
    ): ResolvedAccountAlert? = withTimeoutOrNull(8_000L) {
            try {
                if (
                    apiBaseUrl.isNullOrBlank() ||
                    !PushPreferences.acceptsRecipient(context, recipientId)
                ) {
                    return@withTimeoutOrNull null
                }
                val tokenStore = AndroidKeystoreSessionTokenStore(context)
                val token = tokenStore.readToken() ?: return@withTimeoutOrNull null
                if (!PushPreferences.isSessionActive(context, recipientId, token)) {
                    return@withTimeoutOrNull null
                }
                val snapshot = HttpAccountRemoteDataSource(apiBaseUrl, token).getAlertSnapshot()
                // The session is checked again after the network call because it may have ended
                // while the snapshot was loading.
                if (!PushPreferences.isSessionActive(context, recipientId, token)) {
                    return@withTimeoutOrNull null
                }
                // Discard the result if the stored session changed while the snapshot was loading.
                val currentToken = AndroidKeystoreSessionTokenStore(context).readToken()
                if (currentToken != token) {
                    return@withTimeoutOrNull null
                }
                ResolvedAccountAlert(token, snapshot)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                null
            }
        }
}
