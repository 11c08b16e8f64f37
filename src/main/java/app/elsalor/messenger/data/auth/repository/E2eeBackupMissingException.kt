/*
 * User-visible error stating the account has no cloud E2EE backup yet.
 */
package app.elsalor.messenger.data.auth.repository

internal class E2eeBackupMissingException :
    UserVisibleSecurityException("У аккаунта пока нет облачной резервной копии E2EE.")
