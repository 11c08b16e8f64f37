/*
 * Creates the starting set of chat folders, one for each type rule. Each folder includes only that
 * type, is named from a string resource and is ordered by its position.
 */
package app.elsalor.messenger.feature.chatlist

import android.content.Context
import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.core.common.model.ChatFolderRules
import java.util.UUID

fun buildDefaultChatFolders(context: Context): List<ChatFolder> {
    // These type strings must match the cases chatMatchesFolder recognises, or the folder matches
    // nothing.
    val types = listOf(
        "unread" to R.string.folders_rule_unread,
        "groups" to R.string.folders_rule_groups,
        "channels" to R.string.folders_rule_channels,
        "contacts" to R.string.folders_rule_contacts
    )
    // The index becomes order 0 to 3 in list order. Each call creates new random ids, so two calls
    // never share folder ids.
    return types.mapIndexed { index, (type, labelRes) ->
        ChatFolder(
            id = UUID.randomUUID().toString(),
            name = context.getString(labelRes),
            emoji = null,
            order = index,
            rules = ChatFolderRules(include = listOf(type)),
        )
    }
}
