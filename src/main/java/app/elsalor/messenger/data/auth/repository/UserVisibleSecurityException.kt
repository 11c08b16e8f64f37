package app.elsalor.messenger.data.auth.repository

/**
 * Open so subclasses can extend it; private keeps it within this file.
 */
private open class UserVisibleSecurityException(message: String) : Exception(message)
