/*
 * Builds a ChatOutbox tied to one session token and user, combining encrypted per-user storage,
 * token checks and HTTP delivery. Each delivery first confirms the stored token still equals this
 * one. It then builds a repository for the operation's peer and streams the stored file. Progress
 * is reported back to the same outbox, and the outbox's send callback is passed through as the
 * checkpoint.
 */
package app.elsalor.messenger.data.chat.outbox

import android.content.Context
import app.elsalor.messenger.data.auth.model.SessionChat
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore
import app.elsalor.messenger.data.chat.repository.HttpChatRepository
import app.elsalor.messenger.data.chat.repository.createChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

fun createChatOutbox(
    context: Context,
    apiBaseUrl: String,
    token: String,
    userId: String,
    lookupChat: (String) -> SessionChat?,
): ChatOutbox {
    // Strips trailing slashes so that "base/" and "base" key the same storage.
    val normalizedApiBaseUrl = apiBaseUrl.trimEnd('/')
    val storage = EncryptedOutboxStorage(context, normalizedApiBaseUrl, userId)
    val tokenStore = AndroidKeystoreSessionTokenStore(context)
    // Reads the stored token on every call, so a later logout or re-login makes this false.
    suspend fun tokenStillCurrent(): Boolean = tokenStore.readToken() == token
    // lateinit lets the deliver lambda refer to the outbox before assignment; reportProgress only
    // runs during delivery, after the assignment below has completed.
    lateinit var outbox: ChatOutbox
    outbox = ChatOutbox(
        storage = storage,
        scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob()),
        isCurrent = ::tokenStillCurrent,
        commitIfCurrent = { block -> tokenStore.runIfCurrent(token, block) },
        resolveDestination = { destination ->
            destination.resolveSavedMessagesPolicy(
            chat = lookupChat(destination.chatId),
        ) },
        deliver = { operation, send ->
            // Abort the upload if the stored session token is no longer this one.
            if (!tokenStillCurrent()) throw IllegalStateException("Session ended")
            val repository = createChatRepository(
                context = context,
                apiBaseUrl = apiBaseUrl,
                token = token,
                peerId = operation.destination.peerId,
                allowUnencryptedText = operation.destination.unencrypted,
            ) as HttpChatRepository
            repository.deliverOutbox(
                operation = operation,
                open = { storage.openFile(operation) },
                onProgress = { progress ->
                    outbox.reportProgress(operation.id, progress)
                },
                checkpoint = send,
            )
        },
    )
    // The outbox runs on a main-thread scope with a SupervisorJob, so one failed coroutine does
    // not cancel the others.
    return outbox
}
