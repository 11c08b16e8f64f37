/*
 * Adapts a per-item content type function into an index lookup over the given user results.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.UserSearchResult

internal class ChatListUserResultContentType(private val contentType: (Any) -> Any?, private val items: List<UserSearchResult>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
