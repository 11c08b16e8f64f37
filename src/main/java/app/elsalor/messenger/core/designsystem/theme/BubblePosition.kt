package app.elsalor.messenger.core.designsystem.theme

/**
 * Where a message sits in a group — drives which corners are "tight" to flow the bubbles as a
 * stack rather than identical pills. Outgoing tails the bottom-right, incoming bottom-left.
 */
enum class BubblePosition { Solo, First, Mid, Last }
