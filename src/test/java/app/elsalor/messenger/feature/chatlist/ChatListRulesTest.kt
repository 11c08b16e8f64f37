/*
 * Tests chat list rules: folder matching by include rules, chat ids and exclusions; the built-in
 * default folders and their ordering; and filtering of the list by filter pill, selected folder
 * and search query. Three fixture chats, a direct contact, an unread group and a channel, are
 * checked against each rule.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.test.core.app.ApplicationProvider
import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.core.common.model.ChatFolderRules
import app.elsalor.messenger.feature.chatlist.model.ChatItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the application Context from which the default folder names are read.
 */
@RunWith(RobolectricTestRunner::class)
class ChatListRulesTest {
    /**
     * Builds a chat with a fixed time of "12:00". Only the unread count, group and channel flags,
     * username and preview vary between fixtures.
     */
    private fun chat(id: String, name: String = id, unread: Int = 0, group: Boolean = false, channel: Boolean = false,
                     username: String? = null, preview: String = "") =
        ChatItem(id, name, preview, "12:00", unread, false, null, username = username, isGroup = group, isChannel = channel)

    private val direct = chat("d", "Alice", username = "alice", preview = "see you")
    private val unreadGroup = chat("g", "Team", unread = 3, group = true, preview = "build is green")
    /**
     * Flagged as both group and channel, to show that the group rules and filters still keep
     * channels apart.
     */
    private val channel = chat("c", "News", group = true, channel = true)

    @Test
    fun foldersMatchByRulesWithExclusionFirst() {
        // Includes unread chats and contacts, adds chat c by id, and excludes chat d by id.
        val folder = ChatFolder("f", "Work", rules = ChatFolderRules(include = listOf("unread", "contacts"), includeChatIds = listOf("c"), excludeChatIds = listOf("d")))
        // Matches through the "unread" rule, since it has 3 unread messages.
        assertTrue(chatMatchesFolder(unreadGroup, folder))
        // Not unread and not a contact, so it matches only through includeChatIds.
        assertTrue(chatMatchesFolder(channel, folder))
        // "contacts" would take the direct chat, but the exclusion wins.
        assertFalse(chatMatchesFolder(direct, folder))
        assertTrue(chatMatchesFolder(channel, ChatFolder("a", "All", rules = ChatFolderRules(include = listOf("all")))))
        // "channels" does not take a group that is not a channel, and the unknown rule matches
        // nothing.
        assertFalse(chatMatchesFolder(unreadGroup, ChatFolder("x", "X", rules = ChatFolderRules(include = listOf("channels", "unknown")))))
    }

    @Test
    fun defaultFoldersComeInOrderAndSortByOrder() {
        val defaults = buildDefaultChatFolders(ApplicationProvider.getApplicationContext())
        assertEquals(listOf("Unread", "Groups", "Channels", "Contacts"), defaults.map { it.name })
        assertEquals(listOf(0, 1, 2, 3), defaults.map { it.order })
        val shuffled = listOf(defaults[2], defaults[0], defaults[3], defaults[1])
        // Sorting by order puts the shuffled folders back in their default sequence.
        assertEquals(defaults, shuffled.sortedWith(FolderOrderComparator()))
    }

    @Test
    fun chatListFiltersByFolderFilterAndQuery() {
        val chats = listOf(direct, unreadGroup, channel)
        assertEquals(listOf(unreadGroup), filterChatList(chats, "", ChatListFilter.Unread, null))
        // The Groups filter leaves out the channel even though it also has its group flag set.
        assertEquals(listOf(unreadGroup), filterChatList(chats, "", ChatListFilter.Groups, null))
        assertEquals(listOf(channel), filterChatList(chats, "", ChatListFilter.Channels, null))
        // A selected folder replaces the filter.
        val contacts = ChatFolder("f", "People", rules = ChatFolderRules(include = listOf("contacts")))
        // The Channels filter would give the channel, but the folder's "contacts" rule gives only
        // the direct chat.
        assertEquals(listOf(direct), filterChatList(chats, "", ChatListFilter.Channels, contacts))
        // The query matches the name, the @username and the last message, ignoring case.
        assertEquals(listOf(direct), filterChatList(chats, "@ALI", ChatListFilter.All, null))
        // The query is trimmed before matching, and "green" is found in the group's last message.
        assertEquals(listOf(unreadGroup), filterChatList(chats, " green ", ChatListFilter.All, null))
        // "news" matches the channel's name, but the Groups filter removes it, so the query and
        // the filter both apply.
        assertEquals(emptyList<ChatItem>(), filterChatList(chats, "news", ChatListFilter.Groups, null))
    }
}
