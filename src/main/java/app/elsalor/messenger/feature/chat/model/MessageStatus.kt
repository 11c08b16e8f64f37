/*
 * Lists the delivery states a message moves through, from Sending to Read.
 */
package app.elsalor.messenger.feature.chat.model

enum class MessageStatus {
    Sending,
    Sent,
    Delivered,
    Read
}
