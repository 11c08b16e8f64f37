/*
 * Holds an account's alert settings (a flag per toggle, quiet hours, two audience choices) and
 * decides whether an alert of a given type may be shown; unlisted types are refused.
 */
package app.elsalor.messenger.core.common.model

import java.time.Instant

data class AccountPolicy(
    val flags: Map<AccountToggle, Boolean> = AccountToggle.entries.associateWith { it.defaultValue },
    val quietHours: QuietHours = QuietHours(),
    val writers: AccountAudience = AccountAudience.Everyone,
    val invites: AccountAudience = AccountAudience.Everyone,
) {
    init {
        // Every toggle must have an entry, so getValue in enabled never meets a missing key.
        require(AccountToggle.entries.all(flags::containsKey))
    }

    fun enabled(toggle: AccountToggle): Boolean = flags.getValue(toggle)

    fun allowsAlert(
        type: String,
        isGroup: Boolean = false,
        mentioned: Boolean = false,
        now: Instant = Instant.now(),
    ): Boolean {
        // Cancelled and ended calls pass regardless of quiet hours or toggles.
        if (type == "call:cancelled" || type == "call:ended") return true
        if (quietHours.contains(now)) return false
        return enabled(
            when (type) {
                "call:incoming" -> AccountToggle.IncomingCalls
                "group_call" -> AccountToggle.IncomingCalls
                "call:missed" -> AccountToggle.MissedCalls
                "message:new" -> when {
                    // A mention outranks the group check: a mention in a group consults Mentions,
                    // not Groups.
                    mentioned -> AccountToggle.Mentions
                    isGroup -> AccountToggle.Groups
                    else -> AccountToggle.DirectMessages
                }
                "reaction:added" -> AccountToggle.Reactions
                else -> return false
            },
        )
    }
}
