/*
 * User-visible error: the local E2EE key is lost, so restore it from backup instead of creating a
 * new key over encrypted history.
 */
package app.elsalor.messenger.data.auth.repository

internal class E2eeHistoryWouldBeLostException :
    UserVisibleSecurityException(
        "Локальный E2EE-ключ потерян. Нельзя создавать новый ключ поверх существующей зашифрованной истории: " +
            "сначала восстановите старый ключ из резервной копии.",
    )
