/*
 * Checks work the application does without any screen: the session revocation job, and cleanup of
 * an account deletion left unfinished at start. The tests work on the application context, the
 * JobScheduler and files under noBackupFilesDir. They check the effects from outside, through the
 * token store, the server's HTTP responses and shared preferences. waitFor polls the background
 * work, because the job and the start-up cleanup both finish off the test thread.
 */
package app.elsalor.messenger.app

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore
import app.elsalor.messenger.feature.push.PushRegistrationJob
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Work the app does without a screen: the session revocation job and the deleted-account cleanup at start. */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    private val app = ApplicationProvider.getApplicationContext<ElsalorNativeApplication>()

    /**
     * Polls every 50 ms for up to 15 s. It then asserts the condition once more, so a timeout
     * fails the test instead of leaving it hanging.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(condition())
    }

    @Test
    fun revocationJobRevokesOnTheServerASessionLoggedOutOffline() = runBlocking {
        // The app's start schedules the job for when a network is there.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(5805))
        // Scheduling the push registration (as a new push token does) leaves the pending revocation in place.
        PushRegistrationJob.schedule(app)
        // Re-fetches the job under the same id after the push schedule, to check that it still
        // points at SessionRevocationJob.
        assertEquals(SessionRevocationJob::class.java.name, app.getSystemService(JobScheduler::class.java).getPendingJob(5805)!!.service.className)
        val account = registerUser(uniqueUsername("peer"))
        val store = AndroidKeystoreSessionTokenStore(app)
        // Queues the live token as if a logout had happened without a network.
        store.addPendingRevocation(account.token)

        val job = Robolectric.buildService(SessionRevocationJob::class.java).create().get()
        // JobParameters has no public constructor; the scheduler hands the job an opaque instance.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val params = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, JobParameters::class.java) as JobParameters
        // true from onStartJob means the revocation goes on in the background, so completion is
        // awaited through the shadow's finished flag.
        assertTrue(job.onStartJob(params))
        waitFor { shadowOf(job).isJobFinished }

        // The store drops the token once the server has revoked it.
        assertTrue(store.pendingRevocations().isEmpty())
        val me = URL("$testServer/api/users/me").openConnection() as HttpURLConnection
        me.setRequestProperty("Authorization", "Bearer ${account.token}")
        // The server must now refuse the revoked bearer token with 401.
        assertEquals(401, me.responseCode)
    }

    @Test
    fun deletedAccountCleanupLeftUnfinishedIsRetriedAtStart() {
        val api = "$testServer/api"
        // The owner key is the SHA-256 of the API base, a newline and the user id, as lowercase
        // hex. "%02x" gives two digits per byte, so 32 bytes become 64 characters and a byte 0x0a
        // is written "0a".
        val owner = MessageDigest.getInstance("SHA-256").digest("$api\nu-gone".toByteArray()).joinToString("") { "%02x".format(it) }
        // The marker holds the API base and user id, which the cleanup needs to know whose data to
        // remove.
        val marker = File(app.noBackupFilesDir, "pending-account-deletion/$owner.json").apply { parentFile!!.mkdirs() }
        marker.writeText(JSONObject().put("api", api).put("user", "u-gone").toString())
        // A queued outbox item gives the cleanup something to delete.
        val outbox = File(app.noBackupFilesDir, "outbox/$owner").apply { mkdirs() }
        File(outbox, "queued.json").writeText("{}")

        // Calling onCreate again stands for a fresh app start, which must find the marker and
        // finish the deletion.
        app.onCreate()
        waitFor { !marker.exists() }
        assertTrue(!outbox.exists())
        // The user's drafts preferences must end up flagged as belonging to a deleted account.
        assertTrue(app.getSharedPreferences("elsalor_drafts_u-gone", Context.MODE_PRIVATE).getBoolean("account_deleted", false))
    }
}
