/*
 * Lists the ways the chat list can be narrowed: all, unread, groups or channels.
 */
package app.elsalor.messenger.feature.chatlist

enum class ChatListFilter {
    All,
    Unread,
    Groups,
    Channels,
}
