/*
 * Builds the ChatRepository for a session token. The demo token gets a DemoChatRepository with
 * nothing else created. Any other token gets an HttpChatRepository whose remote data sources share
 * the base URL and token. It is also given the E2EE key manager, an optional E2EE repository, the
 * caller's user id taken from the token, and a check that this token is still the stored session.
 */
package app.elsalor.messenger.data.chat.repository

import android.content.Context
import android.util.Base64

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyManager
import app.elsalor.messenger.data.auth.repository.createE2eeRepository
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore
import app.elsalor.messenger.data.chat.remote.FolderRemoteDataSource
import app.elsalor.messenger.data.chat.remote.HttpChatRemoteDataSource
import app.elsalor.messenger.data.chat.remote.HttpMediaUploadDataSource
import app.elsalor.messenger.data.chat.remote.StickerRemoteDataSource

import org.json.JSONObject

private const val DEMO_TOKEN = "demo-local-token"

fun createChatRepository(context: Context, apiBaseUrl: String, token: String, peerId: String? = null, allowUnencryptedText: Boolean = false): ChatRepository {
    if (token == DEMO_TOKEN) return DemoChatRepository()
    val keyManager = E2eeKeyManager(context)
    // The E2EE repository is built only when the key manager reports it is available; otherwise
    // null is passed on.
    val f2eeRepo = if (keyManager.isAvailable()) createE2eeRepository(apiBaseUrl, token) else null
    // The user id is read from the token's payload segment; null if it can't be parsed.
    val currentUserId = runCatching {
        // A token with no dot makes index 1 throw, and a missing "userId" makes getString throw;
        // runCatching turns either into a null user id.
        val payload = token.split(".")[1]
        val json = String(Base64.decode(payload, Base64.URL_SAFE), Charsets.UTF_8)
        JSONObject(json).getString("userId")
    }.getOrNull()
    return HttpChatRepository(
        HttpChatRemoteDataSource(apiBaseUrl, token),
        HttpMediaUploadDataSource(context.applicationContext, apiBaseUrl, token),
        StickerRemoteDataSource(apiBaseUrl, token),
        FolderRemoteDataSource(apiBaseUrl, token),
        keyManager,
        f2eeRepo,
        peerId,
        currentUserId,
        allowUnencryptedText,
        {
            // The stored token is read again on every call, so the result turns false once the
            // saved session no longer equals the token this repository was built with.
            AndroidKeystoreSessionTokenStore(context).readToken() == token
        },
    )
}
