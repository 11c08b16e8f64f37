/*
 * Wraps CallAudioManager.playCue, bound to one manager, as a one-argument function value that
 * takes a CallCue.
 */
package app.elsalor.messenger.feature.calls

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class PlayCueReference(receiver: CallAudioManager) : FunctionReferenceImpl(
    1,
    receiver,
    CallAudioManager::class.java,
    "playCue",
    "playCue(Lapp/elsalor/messenger/feature/calls/CallCue;)V",
    0,
), Function1<CallCue, Unit> {
    /**
     * Casts the stored receiver back and forwards the cue.
     */
    override fun invoke(p0: CallCue) {
        (receiver as CallAudioManager).playCue(p0)
    }
}
