package app.elsalor.messenger.app

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import app.elsalor.messenger.app.config.buildAppEnvironment
import app.elsalor.messenger.data.auth.repository.createAuthRepository
import app.elsalor.messenger.feature.push.PushRegistrar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Revokes on the server the sessions that were logged out locally while the revocation could not be
 * sent (the queue kept by the session token store). Runs once a network is available; anything
 * still pending afterwards is retried at the next app start or logout.
 */
class SessionRevocationJob : JobService() {
	private var work: Job? = null

	override fun onStartJob(params: JobParameters): Boolean {
		work = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
			val environment = buildAppEnvironment()
			try {
				createAuthRepository(
					context = this@SessionRevocationJob,
					environment = environment,
					beforeRevoke = { token ->
						PushRegistrar.unregister(this@SessionRevocationJob, environment.apiBaseUrl, token)
					},
				).retryPendingRevocations()
			} finally {
				jobFinished(params, false)
			}
		}
		// Returning true keeps the job open while the coroutine runs; it ends with jobFinished.
		return true
	}

	override fun onStopJob(params: JobParameters): Boolean {
		work?.cancel()
		return true
	}

	override fun onDestroy() {
		work?.cancel()
		super.onDestroy()
	}

	companion object {
		private const val ID = 5805

		/** Schedules one run as soon as any network is available; a run already pending is kept. */
		fun schedule(context: Context) {
			val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
			if (scheduler.getPendingJob(ID) != null) return
			scheduler.schedule(
				JobInfo.Builder(ID, ComponentName(context, SessionRevocationJob::class.java))
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.build(),
			)
		}
	}
}
