/*
 * Marks a destination unencrypted only when it has no peer and the given chat has its id and is
 * saved messages. Otherwise it returns the destination unchanged.
 */
package app.elsalor.messenger.data.chat.outbox

import app.elsalor.messenger.data.auth.model.SessionChat
import app.elsalor.messenger.data.auth.model.isSavedMessages

internal fun OutboxDestination.resolveSavedMessagesPolicy(chat: SessionChat?): OutboxDestination =
    if (peerId == null && chat?.id == chatId && chat.isSavedMessages()) {
        copy(unencrypted = true)
    } else {
        this
    }
