/*
 * Runs an hourly, persisted JobScheduler job that syncs the address book for the account whose
 * server base, owner and token digest were last stored by schedule. onStartJob does the work on an
 * IO coroutine: it checks that the stored configuration still matches the current session token,
 * then builds an AddressBookRepository, syncs, reports to the scheduler and closes the repository.
 * schedule and cancelForOwner share one lock, so preference writes and cancellation never
 * interleave.
 */
package app.elsalor.messenger.app

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import app.elsalor.messenger.data.auth.account.AddressBookRepository
import app.elsalor.messenger.data.auth.account.AndroidPhoneContactsSource
import app.elsalor.messenger.data.auth.account.EncryptedAddressBookStorage
import app.elsalor.messenger.data.auth.account.HttpAddressBookRemote
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ContactsSyncJob : JobService() {
	private var work: Job? = null

	override fun onStartJob(params: JobParameters): Boolean {
		// Returning true below keeps the job open until jobFinished, and this coroutine is what
		// makes that call.
		work = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
			val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
			val base = prefs.getString("base", null)
			val owner = prefs.getString("owner", null)
			val tokenDigest = prefs.getString("binding", null)
			val tokenStore = AndroidKeystoreSessionTokenStore(this@ContactsSyncJob)
			val token = tokenStore.readToken()
			// The stored configuration only applies while the session token it was scheduled with is still current.
			if (base == null || owner == null || token == null || AddressBookRepository.digest(token) != tokenDigest) {
				// Cancelling the periodic job stops later runs from repeating with stale
				// configuration, and false asks for no reschedule.
				getSystemService(JobScheduler::class.java).cancel(ID)
				jobFinished(params, false)
				return@launch
			}
			// The owner key joins base and owner with a newline; clearDeletedAccount digests the
			// same joined form to find this account's files.
			val repository = AddressBookRepository(
				owner = "$base\n$owner",
				storage = EncryptedAddressBookStorage(this@ContactsSyncJob, "$base\n$owner"),
				remote = HttpAddressBookRemote(base, token),
				phone = AndroidPhoneContactsSource(this@ContactsSyncJob),
				stillAccountOwner = { tokenStore.readToken() == token },
			)
			try {
				repository.sync()
				// A true error flag asks JobScheduler to retry this run with backoff.
				jobFinished(params, repository.state.value.error)
			} finally {
				// Runs even if sync throws, so the repository is always closed.
				repository.close()
			}
		}
		return true
	}

	override fun onStopJob(params: JobParameters): Boolean {
		// Returning true asks the system to retry the run it stopped.
		work?.cancel()
		return true
	}

	override fun onDestroy() {
		work?.cancel()
		super.onDestroy()
	}

	companion object {
		private const val ID = 5804
		private const val PREFS = "elsalor-contacts-job"
		private val configLock = Any()

		fun schedule(context: Context, base: String, owner: String, token: String): Unit = synchronized(configLock) {
			// commit writes synchronously and check throws if it fails, so a job is never
			// scheduled without its configuration.
			check(
				context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putString("base", base)
					.putString("owner", owner)
					.putString("binding", AddressBookRepository.digest(token))
					.commit()
			)
			val scheduler = context.getSystemService(JobScheduler::class.java)
			// The preferences are already updated, so a pending job picks up the new values on its
			// next run.
			if (scheduler.getPendingJob(ID) != null) return
			// The period is 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
			scheduler.schedule(
				JobInfo.Builder(ID, ComponentName(context, ContactsSyncJob::class.java))
					.setPersisted(true)
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setPeriodic(60 * 60 * 1000L)
					.build(),
			)
		}

		fun cancelForOwner(context: Context, owner: String): Unit = synchronized(configLock) {
			val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
			// Another account's stored schedule is left untouched.
			if (prefs.getString("owner", null) != owner) return
			context.getSystemService(JobScheduler::class.java).cancel(ID)
			prefs.edit().clear().commit()
		}
	}
}
