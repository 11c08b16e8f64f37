/*
 * The four states of an outgoing message, from Sending to Read.
 */
package app.elsalor.messenger.core.designsystem.component

enum class MessageStatus {
    Sending,
    Sent,
    Delivered,
    Read,
}
