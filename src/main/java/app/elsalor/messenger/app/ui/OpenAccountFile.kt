/*
 * Opens an account file through the chat attachment opener, passing the download URL and the
 * file's name.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import app.elsalor.messenger.core.common.model.AccountFile
import app.elsalor.messenger.feature.chat.openChatAttachment

internal suspend fun openAccountFile(
    context: Context,
    downloadUrl: String,
    file: AccountFile
) {
    openChatAttachment(
        context,
        downloadUrl,
        null,
        file.name
    )
}
