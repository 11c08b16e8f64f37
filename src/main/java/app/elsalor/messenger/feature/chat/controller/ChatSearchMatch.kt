/*
 * Holds one chat search hit as an immutable value.
 */
package app.elsalor.messenger.feature.chat.controller

/**
 * Being a data class, two matches are equal only when both the id and the index are equal.
 */
data class ChatSearchMatch(val messageId: String, val messageIndex: Int)
