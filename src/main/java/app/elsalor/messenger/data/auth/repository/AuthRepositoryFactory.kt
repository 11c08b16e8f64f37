/*
 * Assembles an AuthRepository for one environment from a Keystore-backed token store, an E2EE key
 * manager and an HTTP remote. Public key upload and lookup each build a new E2EE repository for
 * the token they are given, and revocation gets its own remote fixed to a supplied token.
 */
package app.elsalor.messenger.data.auth.repository

import android.content.Context
import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyManager
import app.elsalor.messenger.data.auth.remote.HttpAuthRemoteDataSource
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore

fun createAuthRepository(
    context: Context,
    environment: AppEnvironment,
    beforeRevoke: suspend (String) -> Unit = {},
    boundToken: String? = null,
): AuthRepository {
    val keyManager = E2eeKeyManager(context)
    // One store instance is shared by the remote's token provider and the repository, so tokens
    // the repository saves are what later requests read.
    val sessionTokenStore = AndroidKeystoreSessionTokenStore(context)
    return AuthRepository(
        remote = HttpAuthRemoteDataSource(
            baseUrl = environment.apiBaseUrl,
            // A bound token takes precedence over the one kept in the store.
            tokenProvider = { boundToken ?: sessionTokenStore.readToken() },
        ),
        sessionTokenStore = sessionTokenStore,
        keyManager = keyManager,
        uploadPublicKey = { publicKey, token ->
            createE2eeRepository(environment.apiBaseUrl, token).uploadPublicKey(publicKey)
        },
        lookupPublicKey = { userId, token ->
            createE2eeRepository(environment.apiBaseUrl, token).getPublicKey(userId)
        },
        bindingTokenSnapshot = boundToken,
        createRevocationRemote = { token ->
            HttpAuthRemoteDataSource(baseUrl = environment.apiBaseUrl, tokenProvider = { token })
        },
        beforeRevoke = beforeRevoke,
    )
}
