package app.elsalor.messenger.feature.settings

/** Outcome of an account deletion request, mapped from the server's error codes. */
enum class AccountDeletionResult {
    Success,
    WrongCredential,
    RateLimited,
    TransferRequired,
    Failure,
}
