package app.elsalor.messenger.feature.push

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Registers the current FCM token for the active push session once a network is available. Scheduled
 * when Firebase hands out a new token; a failed registration asks the scheduler to retry with backoff.
 */
class PushRegistrationJob : JobService() {
    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        work = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val apiBaseUrl = PushPreferences.apiBaseUrl(this@PushRegistrationJob)
            val userId = PushPreferences.activeRecipient(this@PushRegistrationJob)
            val token = AndroidKeystoreSessionTokenStore(this@PushRegistrationJob).readToken()
            // Without an active session there is nothing to register; a later sign-in registers again.
            if (apiBaseUrl.isNullOrBlank() || userId == null || token == null) {
                jobFinished(params, false)
                return@launch
            }
            val registered = try {
                PushRegistrar.ensureRegistered(
                    context = this@PushRegistrationJob,
                    apiBaseUrl = apiBaseUrl,
                    authToken = token,
                    appVersion = appVersion(this@PushRegistrationJob),
                    userId = userId,
                )
            } catch (error: Exception) {
                false
            }
            jobFinished(params, !registered)
        }
        // The coroutine ends every path with jobFinished.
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
        private const val ID = 5806

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            scheduler.schedule(
                JobInfo.Builder(ID, ComponentName(context, PushRegistrationJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build(),
            )
        }

        private fun appVersion(context: Context): String =
            runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull().orEmpty()
    }
}
