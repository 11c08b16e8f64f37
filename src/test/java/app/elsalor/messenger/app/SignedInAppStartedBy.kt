package app.elsalor.messenger.app

import android.content.Intent
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Test support for what other apps start: MainActivity launched by [intent] as the OS launches it, through
 * Robolectric's activity controller. ActivityScenario can't serve here: it finds its activity by comparing the
 * activity's intent with the one it launched, and MainActivity strips a handled link from its intent, so the
 * scenario waited forever for an activity it no longer recognised.
 */
class StartedBy(private val intent: () -> Intent) : ExternalResource() {
    lateinit var controller: ActivityController<MainActivity>

    override fun before() {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent()).setup()
    }

    override fun after() {
        controller.pause().stop().destroy()
    }

    /** A further intent for the running activity (singleTop), delivered as the OS delivers it. */
    fun deliver(next: Intent) {
        controller.newIntent(next)
    }
}

internal fun appStartedBy(intent: () -> Intent) = AndroidComposeTestRule(StartedBy(intent)) { it.controller.get() }

/**
 * Waits for [condition] on something outside the UI (the server, started activities) while the app's main thread
 * keeps running: compose's waitUntil runs the main looper only when the condition reads the UI.
 */
internal fun AndroidComposeTestRule<*, MainActivity>.waitRunning(timeoutMillis: Long = 20_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { waitForIdle(); condition() }

internal fun mainActivityIntent(action: String = Intent.ACTION_MAIN): Intent =
    Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).setAction(action)
