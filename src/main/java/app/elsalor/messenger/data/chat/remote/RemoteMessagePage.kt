/*
 * Holds one page of remote chat messages, with flags for whether older or newer pages exist.
 */
package app.elsalor.messenger.data.chat.remote

import app.elsalor.messenger.data.chat.model.RemoteChatMessage

data class RemoteMessagePage(
    val messages: List<RemoteChatMessage>,
    val hasOlder: Boolean,
    val hasNewer: Boolean,
)
