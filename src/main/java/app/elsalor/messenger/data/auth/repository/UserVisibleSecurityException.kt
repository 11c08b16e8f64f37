package app.elsalor.messenger.data.auth.repository

/**
 * Open so subclasses can extend it; its message is meant to be shown to the user.
 */
open class UserVisibleSecurityException(message: String) : Exception(message)
