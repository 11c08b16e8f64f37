/*
 * Wraps CallSoundEvents.membershipChanged, bound to one instance, as a two-argument function value
 * that records its name and JVM signature.
 */
package app.elsalor.messenger.feature.calls

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class MembershipChangedReference(receiver: CallSoundEvents) : FunctionReferenceImpl(
    2,
    receiver,
    CallSoundEvents::class.java,
    "membershipChanged",
    "membershipChanged(Ljava/util/Set;Z)V",
    0,
), Function2<Set<String>, Boolean, Unit> {
    /**
     * Casts the stored receiver back and forwards both arguments unchanged.
     */
    override fun invoke(p0: Set<String>, p1: Boolean) {
        (receiver as CallSoundEvents).membershipChanged(p0, p1)
    }
}
