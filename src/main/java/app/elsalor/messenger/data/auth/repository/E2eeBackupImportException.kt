package app.elsalor.messenger.data.auth.repository

/**
 * User-facing error when a restored or created E2EE key cannot be stored on this device.
 */
internal class E2eeBackupImportException :
    UserVisibleSecurityException("Не удалось сохранить E2EE-ключ на этом устройстве.")
