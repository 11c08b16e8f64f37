/*
 * Immutable value pairing an emoji with a count and user ids; every field is required and
 * non-null.
 */
package app.elsalor.messenger.core.common.model

data class Reaction(
    val emoji: String,
    val count: Int,
    val userIds: List<String>,
)
