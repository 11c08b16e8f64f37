/*
 * Checks entityLink, which turns the custom scheme and site links into one https form or refuses
 * them, and the intent round trip that builds an external entry request. Routes put on an intent
 * with putRoute come back as Notification entries carrying the given id; ACTION_VIEW intents with
 * a link come back as DeepLink entries. A custom-scheme chat link with mode=channelPreview becomes
 * a channel preview route, and an unknown host gives null.
 */
package app.elsalor.messenger.core.navigation

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntryRoutesTest {
    @Test
    fun entityLinksAreNormalisedOrRejected() {
        // The @ is dropped and the username lowercased in the https form.
        assertEquals("https://messenger.example/u/alice_1", entityLink("elsalor://u/@Alice_1"))
        // A /join/ path becomes /g/ and the invite code keeps its case.
        assertEquals("https://messenger.example/g/AbC-1", entityLink("https://messenger.example/join/AbC-1"))
        // A chat id from the custom scheme becomes an openChat query on the site root.
        assertEquals("https://messenger.example/?openChat=c42", entityLink("elsalor://chat/c42"))
        assertEquals("https://messenger.example/?joinChannel=news", entityLink("https://messenger.example/?joinChannel=news"))
        // chat ids travel only in the custom scheme; a foreign host, a port, a dot segment or a bad
        // call id are refused.
        assertNull(entityLink("https://messenger.example/chat/c42"))
        assertNull(entityLink("https://evil.example/u/alice"))
        assertNull(entityLink("https://messenger.example:8443/u/alice"))
        assertNull(entityLink("https://messenger.example/u/../g/x"))
        assertNull(entityLink("https://messenger.example/call/short"))
        // A link asking for two actions at once is refused.
        assertNull(entityLink("https://messenger.example/?openChat=a&joinChannel=b"))
    }

    @Test
    fun intentsCarryTheirRouteBackToTheApp() {
        // The id passed in is the request's id, and a route put with putRoute counts as coming
        // from a notification.
        val chat = Intent().putRoute(AppRoute.Chat("c1", "Alice")).toExternalEntryRequest(7)!!
        assertEquals(7L, chat.id)
        assertEquals(ExternalEntrySource.Notification, chat.source)
        assertEquals(AppRoute.Chat("c1", "Alice"), chat.route)
        assertEquals(AppRoute.GroupCall("r1", "c1", "video"), Intent().putRoute(AppRoute.GroupCall("r1", "c1", "video")).toExternalEntryRequest()!!.route)
        assertEquals(AppRoute.Sessions, Intent().putRoute(AppRoute.Sessions).toExternalEntryRequest()!!.route)
        // A missed-call notification opens the calls tab.
        assertEquals(AppRoute.Calls, Intent().putRoute(AppRoute.Calls).toExternalEntryRequest()!!.route)

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("elsalor://u/bob_b")).toExternalEntryRequest()!!
        assertEquals(ExternalEntrySource.DeepLink, link.source)
        // A deep link is not resolved to a screen here; it carries the normalised https link as an
        // EntityLink route.
        assertEquals(AppRoute.EntityLink("https://messenger.example/u/bob_b"), link.route)
        assertEquals(
            AppRoute.ChannelPreview("ch9", "News"),
            Intent(Intent.ACTION_VIEW, Uri.parse("elsalor://chat/ch9?mode=channelPreview&title=News")).toExternalEntryRequest()!!.route,
        )
        assertNull(Intent(Intent.ACTION_VIEW, Uri.parse("elsalor://unknown/x")).toExternalEntryRequest())
    }
}
