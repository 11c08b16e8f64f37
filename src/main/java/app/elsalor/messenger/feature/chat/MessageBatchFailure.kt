/*
 * Pairs the id of one failed item with the reason it failed.
 */
package app.elsalor.messenger.feature.chat

data class MessageBatchFailure(val id: String, val reason: String)
