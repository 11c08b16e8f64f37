/*
 * Pairs an outbox operation with its resulting chat message, which may be null.
 */
package app.elsalor.messenger.data.chat.outbox

import app.elsalor.messenger.core.common.model.ChatMessage

data class OutboxCompletion(val operation: OutboxOperation, val message: ChatMessage?)
