package app.elsalor.messenger.core.common.model

/** What re-confirms an account deletion: the account password, or a fresh Google ID token. */
sealed interface DeletionCredential {
    data class Password(val value: String) : DeletionCredential
    data class Google(val value: String) : DeletionCredential
}
