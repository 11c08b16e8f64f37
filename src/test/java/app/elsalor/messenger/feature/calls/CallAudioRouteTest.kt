/*
 * Checks preferredCallAudioRoute, which returns the id of the route to use from the available
 * routes, the call type, and the route id and type the user chose before. Priority runs from the
 * chosen id, to another route of the chosen type, to a wired route, to Bluetooth, and last to the
 * call type's default.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CallAudioRouteTest {
    private val earpiece = CallAudioRoute("e", "Phone", CallAudioRouteType.Earpiece)
    private val speaker = CallAudioRoute("s", "Speaker", CallAudioRouteType.Speaker)
    private val headset = CallAudioRoute("w", "Headphones", CallAudioRouteType.Wired)
    private val buds = CallAudioRoute("b", "Buds", CallAudioRouteType.Bluetooth)

    @Test
    fun choosesTheUsersRouteThenItsTypeThenWiredBluetoothAndTheCallTypesDefault() {
        val all = listOf(earpiece, speaker, headset, buds)
        // The chosen id wins even though a wired route is present.
        assertEquals("s", preferredCallAudioRoute(all, CallType.Audio, chosenId = "s", chosenType = null))
        // the chosen device is gone: another route of its type takes over
        val otherBuds = CallAudioRoute("b2", "Car", CallAudioRouteType.Bluetooth)
        assertEquals("b2", preferredCallAudioRoute(listOf(earpiece, otherBuds), CallType.Audio, "b", CallAudioRouteType.Bluetooth))
        // With no choice, wired beats Bluetooth, even for video.
        assertEquals("w", preferredCallAudioRoute(all, CallType.Video, null, null))
        // With no wired route, Bluetooth comes ahead of the call type's default.
        assertEquals("b", preferredCallAudioRoute(listOf(earpiece, speaker, buds), CallType.Audio, null, null))
        // The default is the earpiece for audio calls and the speaker for video calls.
        assertEquals("e", preferredCallAudioRoute(listOf(earpiece, speaker), CallType.Audio, null, null))
        assertEquals("s", preferredCallAudioRoute(listOf(earpiece, speaker), CallType.Video, null, null))
        // With no routes at all there is nothing to pick, so the result is null.
        assertNull(preferredCallAudioRoute(emptyList(), CallType.Audio, null, null))
    }
}
