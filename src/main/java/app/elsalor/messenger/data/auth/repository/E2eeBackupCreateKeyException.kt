package app.elsalor.messenger.data.auth.repository

/**
 * User-facing error when this device cannot generate a new E2EE key pair.
 */
internal class E2eeBackupCreateKeyException :
    UserVisibleSecurityException("Не удалось создать E2EE-ключ на этом устройстве.")
