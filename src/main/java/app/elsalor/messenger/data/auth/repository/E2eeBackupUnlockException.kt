/*
 * User-visible error stating the E2EE backup could not be decrypted with this password.
 */
package app.elsalor.messenger.data.auth.repository

internal class E2eeBackupUnlockException :
    UserVisibleSecurityException("Не удалось расшифровать резервную копию E2EE этим паролем.")
