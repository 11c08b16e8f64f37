/*
 * Used as a function, it forwards user IDs and joined flag to membershipChanged.
 */
package app.elsalor.messenger.feature.calls

internal class MembershipChangeHandler(
    private val receiver: CallSoundEvents,
) : (Set<String>, Boolean) -> Unit {
    override fun invoke(userIds: Set<String>, joined: Boolean) {
        receiver.membershipChanged(userIds, joined)
    }
}
