/*
 * Delivery states of a message, declared from Sending to Read.
 */
package app.elsalor.messenger.core.common.model

enum class MessageStatus {
    Sending,
    Sent,
    Delivered,
    Read,
}
