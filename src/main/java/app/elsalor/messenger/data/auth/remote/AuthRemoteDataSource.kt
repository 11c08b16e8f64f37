package app.elsalor.messenger.data.auth.remote

import app.elsalor.messenger.data.auth.model.SessionUser
import java.io.IOException
import org.json.JSONException

/**
 * Remote account operations. bootstrap, getE2eeBackup and revokeCurrentSession take a token
 * explicitly, while the other calls take none and act on the logged-in user.
 */
interface AuthRemoteDataSource {
    /**
     * Both login variants and register return the same AuthTokenPayload.
     */
    suspend fun login(username: String, password: String): AuthTokenPayload
    /**
     * username defaults to null, so callers can sign in with only the Google ID token.
     */
    suspend fun loginWithGoogle(idToken: String, username: String? = null): AuthTokenPayload
    /**
     * publicKeyJwk, encryptedPrivateKey and keySalt default to null, so callers without E2EE key
     * material can leave them out.
     */
    suspend fun register(
        username: String,
        displayName: String,
        password: String,
        email: String?,
        publicKeyJwk: String? = null,
        encryptedPrivateKey: String? = null,
        keySalt: String? = null,
    ): AuthTokenPayload
    suspend fun bootstrap(token: String): BootstrapPayload

    /**
     * Aktualizuje profil zalogowanego użytkownika na serwerze i zwraca
     * zaktualizowanego [SessionUser]. Rzuca `RemoteAuthException`,
     * `IOException` lub `JSONException` przy błędzie.
     */
    @Throws(RemoteAuthException::class, IOException::class, JSONException::class)
    suspend fun updateProfile(
        displayName: String?,
        bio: String?,
        email: String?,
        phone: String?,
        avatarUrl: String?,
    ): SessionUser

    /**
     * Ustawia hasło do logowania dla zalogowanego użytkownika.
     */
    suspend fun setAccountPassword(newPassword: String): Result<Unit>

    /**
     * Zmienia hasło zalogowanego użytkownika.
     *
     * E2EE: gdy konto ma kopię zapasową klucza, przekazywany jest
     * [encryptedPrivateKey] przeszyfrowany pod nowe hasło oraz nowy [keySalt].
     * W przeciwnym razie oba są `null`.
     */
    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
        encryptedPrivateKey: String? = null,
        keySalt: String? = null,
    ): Result<Unit>

    /**
     * Aktualizuje szybką reakcję i zwraca zaktualizowanego [SessionUser].
     */
    suspend fun updateQuickReactionEmoji(emoji: String?): SessionUser

    /**
     * Pobiera zaszyfrowaną kopię zapasową klucza prywatnego.
     */
    suspend fun getE2eeBackup(token: String): E2eeBackupPayload

    /**
     * Zapisuje zaszyfrowany klucz prywatny wraz z solą (i opcjonalnie kluczem
     * publicznym) na serwerze.
     */
    suspend fun saveE2eeBackup(
        encryptedPrivateKey: String,
        keySalt: String,
        publicKeyJwk: String? = null,
    ): Result<Unit>

    /**
     * Unieważnia bieżącą sesję tokena na serwerze. Domyślna implementacja
     * nic nie robi.
     */
    suspend fun revokeCurrentSession(token: String) {}
}
