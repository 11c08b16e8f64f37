/*
 * Adapts a per-item key function into an index lookup: index i yields key(items[i]).
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.UserSearchResult

internal class ChatListUserResultKey(private val key: (Any) -> Any, private val items: List<UserSearchResult>) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
