/*
 * Names three bubble styles; the values carry no data beyond identity.
 */
package app.elsalor.messenger.core.designsystem.component

enum class ElsalorBubbleStyle {
    Outgoing,
    Incoming,
    System,
}
