/*
 * Lists the four kinds of outbox operation, which the codec stores and restores by name.
 */
package app.elsalor.messenger.data.chat.outbox

enum class OutboxKind { Text, Media, Sticker, Edit }
