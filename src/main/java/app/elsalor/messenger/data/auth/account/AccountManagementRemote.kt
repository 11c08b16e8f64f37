/*
 * Declares the remote operations for account sessions, file pages, chat archiving and account
 * deletion.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.AccountDeletion
import app.elsalor.messenger.core.common.model.AccountFilePage
import app.elsalor.messenger.core.common.model.AccountFileType
import app.elsalor.messenger.core.common.model.AccountSession
import app.elsalor.messenger.core.common.model.DeletionCredential
import org.json.JSONException

interface AccountManagementRemote {
    /**
     * Only this method declares JSONException for Java callers.
     */
    @Throws(JSONException::class) suspend fun sessions(): List<AccountSession>
    suspend fun revokeSession(id: String)
    suspend fun revokeOtherSessions()
    /**
     * Returns one AccountFilePage for the given type, positioned by the nullable before string.
     */
    suspend fun files(type: AccountFileType, before: String?): AccountFilePage
    suspend fun archive(chatId: String, archived: Boolean)
    suspend fun deletion(): AccountDeletion
    /**
     * Deletion needs a DeletionCredential and a string-to-string transfers map.
     */
    suspend fun deleteAccount(credential: DeletionCredential, transfers: Map<String, String>)
}
