/*
 * User-visible error asking for the current cloud password to update the key backup.
 */
package app.elsalor.messenger.data.auth.repository

internal class E2eeBackupMissingUnlockPasswordException :
    UserVisibleSecurityException(
        "Введите текущий облачный пароль, чтобы обновить резервную копию ключа.",
    )
