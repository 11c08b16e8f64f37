/*
 * One edit to an account policy: set a toggle, replace quiet hours, or set one audience field.
 */
package app.elsalor.messenger.core.common.model

sealed interface AccountPolicyChange {
    data class Toggle(
        val toggle: AccountToggle,
        val enabled: Boolean,
    ) : AccountPolicyChange

    data class Quiet(val hours: QuietHours) : AccountPolicyChange

    data class Audience(
        val field: AccountAudienceField,
        val value: AccountAudience,
    ) : AccountPolicyChange
}
