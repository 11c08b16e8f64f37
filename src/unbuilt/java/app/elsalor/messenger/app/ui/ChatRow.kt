/*
 * Holds the display values for one row of a chat list.
 */
package app.elsalor.messenger.app.ui

internal data class ChatRow(
    val name: String,
    val preview: String,
    val timestamp: String,
    val unreadCount: Int,
    val isOnline: Boolean,
)
