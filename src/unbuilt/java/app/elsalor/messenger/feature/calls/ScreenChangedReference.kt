/*
 * Wraps CallSoundEvents.screenChanged, bound to one instance, as a one-argument function value
 * that records its name and JVM signature.
 */
package app.elsalor.messenger.feature.calls

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class ScreenChangedReference(receiver: CallSoundEvents) : FunctionReferenceImpl(
    1,
    receiver,
    CallSoundEvents::class.java,
    "screenChanged",
    "screenChanged(Lapp/elsalor/messenger/feature/calls/ScreenSharePhase;)V",
    0,
), Function1<ScreenSharePhase, Unit> {
    /**
     * Casts the stored receiver back and passes the phase straight through.
     */
    override fun invoke(p0: ScreenSharePhase) {
        (receiver as CallSoundEvents).screenChanged(p0)
    }
}
