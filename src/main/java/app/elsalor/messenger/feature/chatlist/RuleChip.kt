/*
 * Pairs a rule's string type with an integer label id as one immutable value.
 */
package app.elsalor.messenger.feature.chatlist

internal data class RuleChip(
    val type: String,
    val labelRes: Int,
)
