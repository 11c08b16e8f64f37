package app.elsalor.messenger.data.auth.remote

import app.elsalor.messenger.data.auth.model.SessionChat
import app.elsalor.messenger.data.auth.model.SessionUser
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Dla czatów, których ostatnia wiadomość została wysłana przez użytkownika
 * i nie ma `id` lub statusu odczytu, równolegle doczytuje ostatnią wiadomość
 * z historii czatu.
 */
internal suspend fun HttpAuthRemoteDataSource.resolveChats(
    chats: List<SessionChat>,
    user: SessionUser,
    token: String,
): List<SessionChat> = coroutineScope {
    // Each chat resolves in its own async. awaitAll returns results in input order, and a rethrown
    // error cancels the remaining lookups.
    chats
        .map { chat -> async { resolveChatLastMessage(chat, user, token) } }
        .awaitAll()
}

private suspend fun HttpAuthRemoteDataSource.resolveChatLastMessage(
    chat: SessionChat,
    user: SessionUser,
    token: String,
): SessionChat {
    val message = chat.lastMessage
    if (message == null || message.senderId != user.id) return chat
    // własne wiadomości bez id lub statusu odczytu są uzupełniane z historii
    if (message.id != null && message.read != null) return chat
    // Acquired outside try so the release in finally only follows a successful acquire.
    legacyReceiptPermits.acquire()
    return try {
        val encoded = URLEncoder.encode(chat.id, "UTF-8")
        val page = requestJson(
            method = "GET",
            path = "/chats/$encoded/messages?page=1&limit=1",
            authToken = token,
        )
        // Takes the first item of page 1. An empty page yields null, which replaces the existing
        // lastMessage. createdAt is copied into time before parsing.
        val latest = page.getJSONArray("messages").optJSONObject(0)
            ?.let { item -> item.put("time", item.requireString("createdAt")).toLastMessage() }
        chat.copy(lastMessage = latest)
    } catch (error: CancellationException) {
        // Rethrown so the catch-all below cannot swallow cancellation.
        throw error
    } catch (error: RemoteAuthException) {
        // 401 oznacza nieważny token i jest przekazywany dalej; pozostałe błędy
        // zostawiają czat bez zmian.
        if (error.statusCode == 401) throw error
        chat
    } catch (error: Exception) {
        // Pozostałe błędy zostawiają czat bez zmian.
        chat
    } finally {
        legacyReceiptPermits.release()
    }
}
