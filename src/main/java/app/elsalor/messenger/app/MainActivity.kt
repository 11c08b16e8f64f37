/*
 * Turns incoming intents into Compose state that ElsalorNativeApp reads. Share-sheet intents
 * become pendingShareData; a "call" destination either opens CallActivity or becomes a call launch
 * id; any other intent becomes pendingEntryRequest. Each request takes an increasing id from
 * nextEntryRequestId, and the consume callbacks clear state only when the id still matches, so a
 * newer request published in between survives. Entity links are saved through PendingEntityLink
 * and stripped from the launch intent, so a recreated activity reads the saved link instead of
 * parsing the intent again. handleIntent runs from both onCreate and onNewIntent.
 */
package app.elsalor.messenger.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import app.elsalor.messenger.app.config.buildAppEnvironment
import app.elsalor.messenger.app.session.AppSessionUiState
import app.elsalor.messenger.app.session.SessionViewModel
import app.elsalor.messenger.app.ui.ElsalorNativeApp
import app.elsalor.messenger.app.ui.PendingShareData
import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.core.designsystem.component.ElsalorKeyboardHeight
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.core.navigation.ExternalEntryRequest
import app.elsalor.messenger.core.navigation.ExternalEntrySource
import app.elsalor.messenger.core.navigation.entityLink
import app.elsalor.messenger.core.navigation.putRoute
import app.elsalor.messenger.core.navigation.toExternalEntryRequest
import app.elsalor.messenger.feature.push.PushPreferences
import app.elsalor.messenger.feature.settings.LanguagePreferences

class MainActivity : ComponentActivity() {
    /**
     * The NONE lazy mode assumes it is only touched on the main thread.
     */
    private val environment by lazy(LazyThreadSafetyMode.NONE) { buildAppEnvironment() }
    /**
     * Held as Compose state so setting a value recomposes ElsalorNativeApp with the new request.
     */
    private val pendingEntryRequest = mutableStateOf<ExternalEntryRequest?>(null)
    /**
     * Takes its id from the same counter as entry requests.
     */
    private val pendingCallLaunchRequestId = mutableStateOf<Long?>(null)
    // data shared into the app via the system share sheet (ACTION_SEND / _MULTIPLE)
    private val pendingShareData = mutableStateOf<PendingShareData?>(null)
    /**
     * Shared by entry and call-launch requests; each use returns the current value and then
     * increments it.
     */
    private var nextEntryRequestId: Long = 1L
    /**
     * ViewModelProvider scoped to this activity returns the same SessionViewModel across
     * recreation.
     */
    private val sessionViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(
            this,
            SessionViewModel.factory(applicationContext, environment),
        )[SessionViewModel::class.java]
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguagePreferences.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        ElsalorKeyboardHeight.prime(this)
        // On a fresh launch the launch intent is handled as usual. On recreation an
        // entity link in the launch intent is dropped instead of being published again;
        // any other intent is handled as usual.
        if (savedInstanceState == null) {
            handleIntent(intent)
        } else if (intent?.data?.toString()?.let { entityLink(it) } != null) {
            // Replaces the intent with a copy without data, so later getIntent() calls no longer
            // carry the link.
            setIntent(Intent(intent).setData(null))
        } else {
            handleIntent(intent)
        }
        // Re-publish an entity link saved by publishEntryRequest() if nothing else is pending.
        if (pendingEntryRequest.value == null) {
            // Runs after handleIntent, so a request published from the current intent takes
            // precedence over the saved link.
            PendingEntityLink(this).read()?.optString("url")?.let { destinationUrl ->
                entityLink(destinationUrl)?.let { route ->
                    pendingEntryRequest.value = ExternalEntryRequest(
                        id = nextEntryRequestId++,
                        source = ExternalEntrySource.DeepLink,
                        route = AppRoute.EntityLink(route),
                    )
                }
            }
        }
        setContent {
            ElsalorNativeApp(
                environment = environment,
                sessionViewModel = sessionViewModel,
                onOpenGlobalCall = { displayName ->
                    startActivity(
                        Intent(this, CallActivity::class.java)
                            .putExtra(CALL_TITLE_EXTRA, displayName),
                    )
                },
                pendingEntryRequest = pendingEntryRequest.value,
                pendingCallLaunchRequestId = pendingCallLaunchRequestId.value,
                onConsumeEntryRequest = { requestId ->
                    if (pendingEntryRequest.value?.id == requestId) {
                        pendingEntryRequest.value = null
                    }
                },
                onConsumeCallLaunch = { requestId ->
                    if (pendingCallLaunchRequestId.value == requestId) {
                        pendingCallLaunchRequestId.value = null
                    }
                },
                pendingShareData = pendingShareData.value,
                onConsumePendingShare = { pendingShareData.value = null },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        // A push tagged for an account this device doesn't accept is ignored.
        val pushRecipient = intent.getStringExtra("push_recipient_id")
        // Returns before share or route handling, so nothing from this intent is published.
        if (pushRecipient != null && !PushPreferences.acceptsRecipient(this, pushRecipient)) {
            return
        }
        // share-sheet intents carry data (file/images/text) rather than a route —
        // peel those off before falling through to the standard route/deep-link parsing
        when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                // The typed getter exists from API 33 on; older versions use the deprecated
                // untyped one.
                val streamUris: List<Uri> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                }.orEmpty()
                // Clip items without a URI are dropped.
                val clipUris = intent.clipData?.let { clip ->
                    (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
                }.orEmpty()
                // Removes a URI that appears both in EXTRA_STREAM and in the clip data.
                val uris = (streamUris + clipUris).distinct()
                // With no URIs nothing is published, and the return below still skips route
                // parsing.
                if (uris.isNotEmpty()) {
                    uris.forEach(::takePersistableReadPermission)
                    pendingShareData.value = PendingShareData(
                        uris = uris,
                        mimeType = intent.type ?: "application/octet-stream",
                        text = intent.getStringExtra(Intent.EXTRA_TEXT),
                    )
                }
                return
            }
            Intent.ACTION_SEND -> {
                val stream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                } ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
                if (stream != null) {
                    takePersistableReadPermission(stream)
                    pendingShareData.value = PendingShareData(
                        uris = listOf(stream),
                        mimeType = intent.type ?: "application/octet-stream",
                        text = intent.getStringExtra(Intent.EXTRA_TEXT),
                    )
                } else {
                    // plain text share (no attachment)
                    intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
                        pendingShareData.value = PendingShareData(
                            uris = emptyList(),
                            mimeType = "text/plain",
                            text = it,
                        )
                    }
                }
                return
            }
        }
        publishEntryRequest(intent)
    }

    private fun publishEntryRequest(intent: Intent?) {
        // A call destination opens the live call directly, or otherwise asks the UI to launch one.
        intent?.getStringExtra("destination")?.takeIf { it == "call" }?.let { _ ->
            pendingEntryRequest.value = null
            val activeController = (applicationContext as? ElsalorNativeApplication)
                ?.activeCallController
            // Live means any state other than Idle, Ended or Failed; a missing controller or state
            // counts as not live.
            val callIsLive = activeController?.state?.value?.let {
                it !is CallState.Idle && it !is CallState.Ended && it !is CallState.Failed
            } == true
            if (!callIsLive) {
                // For example, with the counter at 5 the UI gets id 5 and the counter moves to 6.
                pendingCallLaunchRequestId.value = nextEntryRequestId++
                return
            }
            startActivity(
                Intent(this, CallActivity::class.java),
            )
            return
        }
        // The counter advances even when the intent yields no request.
        val request = intent?.toExternalEntryRequest(nextEntryRequestId++)
        when (val route = request?.route) {
            is AppRoute.EntityLink -> {
                // Save the link, tagged with the signed-in user if any, so onCreate()
                // can re-publish it later.
                val recipientId = sessionViewModel.uiState.value
                    .let { it as? AppSessionUiState.Authenticated }
                    ?.session
                    ?.user
                    ?.id
                // A failure to save is swallowed, and the request is still published below.
                runCatching { PendingEntityLink(this).save(url = route.url, userId = recipientId) }
                // Strip the link from the activity's launch intent.
                intent?.let {
                    setIntent(Intent(it).setData(null))
                }
            }
            else -> Unit
        }
        // A null request clears any pending entry request.
        pendingEntryRequest.value = request
    }

    // Keep read access to a shared URI beyond this intent, where the provider allows it.
    private fun takePersistableReadPermission(uri: Uri) {
        try {
            // Throws SecurityException when the provider does not offer a persistable grant, so
            // that case is caught.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: SecurityException) {
            // provider doesn't offer a persistable grant
        }
    }

    companion object {
        private const val CALL_TITLE_EXTRA = "call_title"

        fun createNotificationIntent(
            context: Context,
            route: AppRoute,
        ): Intent {
            // CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing MainActivity
            // through onNewIntent rather than creating a new instance.
            return Intent(context, MainActivity::class.java).putRoute(route)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }
}
