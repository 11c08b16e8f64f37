/*
 * Renders the root of the app and picks one screen from the current session state. Outside
 * requests (entries, call launches, shares) reach it as parameters, each watched by its own
 * LaunchedEffect. Each request is kept in a pending slot, and every time the session state
 * changes, signed-in requests move to live slots that MainShell reads and clears. The update state
 * and the update snackbar host are created here and shared with MainShell, so the startup check,
 * the settings check and the single UpdateDialog use the same dialog state. ElsalorAppTheme
 * applies the appearance settings, and runManualUpdateCheck backs the settings row.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.app.ElsalorNativeApplication
import app.elsalor.messenger.app.R
import app.elsalor.messenger.app.session.AppSessionUiState
import app.elsalor.messenger.app.session.SessionViewModel
import app.elsalor.messenger.app.update.UpdateController
import app.elsalor.messenger.app.update.UpdateDialog
import app.elsalor.messenger.app.update.UpdateResult
import app.elsalor.messenger.app.update.UpdateSnackbarTone
import app.elsalor.messenger.app.update.UpdateSnackbarVisuals
import app.elsalor.messenger.app.update.UpdateUiState
import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.core.designsystem.theme.ElsalorTheme
import app.elsalor.messenger.core.designsystem.theme.ElsalorThemeVariant
import app.elsalor.messenger.core.navigation.ExternalEntryRequest
import app.elsalor.messenger.feature.auth.AuthLoadingCard
import app.elsalor.messenger.feature.auth.AuthRetryCard
import app.elsalor.messenger.feature.auth.AuthScreen
import app.elsalor.messenger.feature.auth.CloudPasswordScreen
import app.elsalor.messenger.feature.settings.AppearancePreferences
import app.elsalor.messenger.feature.settings.AppearanceThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Root of the UI: follows the session (restoring, failed restore, sign-in, cloud password, signed
 * in), parks entry requests, call launches and shares until a session can take them, and runs the
 * self-update check.
 */
@Composable
fun ElsalorNativeApp(
    environment: AppEnvironment,
    sessionViewModel: SessionViewModel,
    onOpenGlobalCall: (String) -> Unit,
    pendingEntryRequest: ExternalEntryRequest?,
    pendingCallLaunchRequestId: Long?,
    onConsumeEntryRequest: (Long) -> Unit,
    onConsumeCallLaunch: (Long) -> Unit,
    pendingShareData: PendingShareData?,
    onConsumePendingShare: () -> Unit,
) {
    // The cast requires the application class to be ElsalorNativeApplication; any other
    // application class throws a ClassCastException on first composition.
    val context = LocalContext.current
    val application = context.applicationContext as ElsalorNativeApplication
    // The effects below receive the State object rather than its value, so a helper that suspends
    // still reads the session as it is now and not as it was when the effect started.
    val sessionState = sessionViewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()

    // Entries, call launches and shares wait in the pending slot while no session is shown and
    // move to the live slot, which the shell consumes, once signed in.
    val previousAccountToken = remember { mutableStateOf<String?>(null) }
    val pendingAuthenticatedEntry = remember { mutableStateOf<ExternalEntryRequest?>(null) }
    val liveAuthenticatedEntry = remember { mutableStateOf<ExternalEntryRequest?>(null) }
    val pendingAuthenticatedCallLaunchId = remember { mutableStateOf<Long?>(null) }
    val liveAuthenticatedCallLaunchId = remember { mutableStateOf<Long?>(null) }
    val pendingAuthenticatedShare = remember { mutableStateOf<PendingShareData?>(null) }
    val liveAuthenticatedShare = remember { mutableStateOf<PendingShareData?>(null) }

    // Both objects outlive session changes here and are handed to MainShell, so an update found at
    // startup is still on screen after signing in.
    val updateState = remember { UpdateUiState() }
    val updateSnackbarHostState = remember { SnackbarHostState() }

    // Keyed on the incoming request, so each new request restarts the effect and cancels any run
    // still in progress; the consume callback lets the helper release the request it was given.
    LaunchedEffect(pendingEntryRequest) {
        runExternalEntryEffect(
            pendingEntryRequest,
            onConsumeEntryRequest,
            sessionState,
            liveAuthenticatedEntry,
            pendingAuthenticatedEntry,
        )
    }
    // Works the same way as the entry effect, but for call launch ids, with its own pending and
    // live slots.
    LaunchedEffect(pendingCallLaunchRequestId) {
        runPendingCallLaunchEffect(
            pendingCallLaunchRequestId,
            onConsumeCallLaunch,
            sessionState,
            liveAuthenticatedCallLaunchId,
            pendingAuthenticatedCallLaunchId,
        )
    }
    // Works the same way for shares; this consume callback takes no id, unlike the other two.
    LaunchedEffect(pendingShareData) {
        runPendingShareEffect(
            pendingShareData,
            onConsumePendingShare,
            sessionState,
            liveAuthenticatedShare,
            pendingAuthenticatedShare,
        )
    }
    // Restarts on every new session state value, for example Restoring to SignedOut to
    // Authenticated, so parked requests are re-examined at each transition.
    LaunchedEffect(sessionState.value) {
        runAccountSwitchEffect(
            application,
            sessionState,
            previousAccountToken,
            pendingAuthenticatedEntry,
            liveAuthenticatedEntry,
            pendingAuthenticatedCallLaunchId,
            liveAuthenticatedCallLaunchId,
            pendingAuthenticatedShare,
            liveAuthenticatedShare,
        )
        // runAccountSwitchEffect moves only the parked share; entries and call launches parked
        // before sign-in move here.
        if (sessionState.value is AppSessionUiState.Authenticated) {
            // Runs only after the account switch helper has finished. If nothing is parked, moveTo
            // leaves a live value the shell has not yet consumed untouched.
            pendingAuthenticatedEntry.moveTo(liveAuthenticatedEntry)
            pendingAuthenticatedCallLaunchId.moveTo(liveAuthenticatedCallLaunchId)
        }
        // Called on every session state change after the moves, with both entry slots, so it can
        // place an entry in either slot.
        runPendingEntityLinkEffect(application, sessionState, liveAuthenticatedEntry, pendingAuthenticatedEntry)
    }
    // Keyed on Unit, so the check runs once while this composable stays in composition. At startup
    // a finished check is silent: only a found update, optional or mandatory, opens the dialog.
    LaunchedEffect(Unit) {
        when (val result = UpdateController.check()) {
            is UpdateResult.UpdateAvailable -> updateState.show(result.info, false)
            is UpdateResult.MandatoryUpdate -> updateState.show(result.info, true)
            // Being up to date and failing are both ignored here, whereas the manual check reports
            // them.
            UpdateResult.UpToDate, is UpdateResult.Error -> Unit
        }
    }

    // The theme wraps the whole Scaffold and the update dialog, so appearance changes reach every
    // session screen.
    ElsalorAppTheme {
        // LocalUriHandler.current is read as an argument before the provider takes effect, so
        // EntityUriHandler gets the handler from the surrounding composition and not itself.
        CompositionLocalProvider(LocalUriHandler provides EntityUriHandler(context, LocalUriHandler.current)) {
            Scaffold(
                snackbarHost = {
                    SnackbarHost(
                        updateSnackbarHostState,
                        snackbar = ComposableSingletonsElsalorNativeAppKt.getUpdateSnackbar(),
                    )
                },
            ) { padding ->
                when (val state = sessionState.value) {
                    // Each branch receives the Scaffold padding so content stays clear of the
                    // snackbar host area.
                    AppSessionUiState.Restoring -> CenteredCard(Modifier.padding(padding)) {
                        AuthLoadingCard(
                            title = stringResource(R.string.auth_restoring_title),
                            message = stringResource(R.string.auth_restoring_message),
                        )
                    }
                    is AppSessionUiState.RestoreFailed -> CenteredCard(Modifier.padding(padding)) {
                        // Retry and choosing another account both go back through the view model,
                        // which then emits the next session state.
                        AuthRetryCard(
                            title = stringResource(R.string.auth_restore_failed_title),
                            message = state.message,
                            onRetry = sessionViewModel::retrySessionRestore,
                            onUseAnotherAccount = sessionViewModel::useAnotherAccount,
                        )
                    }
                    is AppSessionUiState.SignedOut -> Column(Modifier.fillMaxSize().padding(padding)) {
                        // The auth screen takes all leftover height through weight(1f), which
                        // keeps the optional demo button pinned beneath it.
                        AuthScreen(
                            state = state.authState,
                            onModeChange = sessionViewModel::onModeChange,
                            onUsernameChange = sessionViewModel::onUsernameChange,
                            onDisplayNameChange = sessionViewModel::onDisplayNameChange,
                            onEmailChange = sessionViewModel::onEmailChange,
                            onPasswordChange = sessionViewModel::onPasswordChange,
                            onSubmit = sessionViewModel::submitAuth,
                            onGoogleSignIn = sessionViewModel::signInWithGoogle,
                            onGoogleUsernameChange = sessionViewModel::onGoogleUsernameChange,
                            onGoogleUsernameSubmit = sessionViewModel::submitGoogleUsername,
                            onGoogleUsernameDismiss = sessionViewModel::dismissGoogleUsernameDialog,
                            modifier = Modifier.weight(1f),
                        )
                        // The demo entry is only offered when the view model allows it; otherwise
                        // the column holds the auth screen alone.
                        if (sessionViewModel.canEnterDemoSession) {
                            TextButton(
                                onClick = sessionViewModel::enterDemoSession,
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                            ) {
                                Text(stringResource(R.string.auth_continue_without_login))
                            }
                        }
                    }
                    is AppSessionUiState.CloudPasswordRequired -> CloudPasswordScreen(
                        mode = state.mode,
                        // A backup sealed with the sign-in password asks for that password.
                        legacyBackup = state.session.user.keyBackupType.equals("account_password", ignoreCase = true),
                        isSubmitting = state.isSubmitting,
                        errorMessage = state.error,
                        onSubmit = SubmitCloudPasswordFunction(sessionViewModel),
                        onLogout = LogoutAction(sessionViewModel)::invoke,
                        modifier = Modifier.padding(padding),
                    )
                    is AppSessionUiState.Authenticated -> MainShell(
                        environment = environment,
                        session = state.session,
                        sessionViewModel = sessionViewModel,
                        application = application,
                        onOpenGlobalCall = onOpenGlobalCall,
                        liveEntry = liveAuthenticatedEntry,
                        liveCallLaunchId = liveAuthenticatedCallLaunchId,
                        liveShare = liveAuthenticatedShare,
                        updateState = updateState,
                        updateSnackbarHostState = updateSnackbarHostState,
                        modifier = Modifier.padding(padding),
                    )
                }
            }
            // Placed outside the session switch, so the dialog can appear over any session screen.
            // If activeInfo is null on confirm, nothing happens. The download runs in the
            // composition's scope, so it is cancelled if this composable leaves composition.
            UpdateDialog(
                state = updateState,
                onConfirm = {
                    updateState.activeInfo?.let { info ->
                        scope.launch { DownloadAndInstallAction(context.applicationContext, updateState, info)(this) }
                    }
                },
                onDismiss = updateState::dismiss,
            )
        }
    }
}

/**
 * Moves a value only when the source holds one, then clears the source. For example, pending = X
 * and live = null gives live = X and pending = null; if pending is null, both stay as they were.
 */
private fun <T : Any> MutableState<T?>.moveTo(target: MutableState<T?>) {
    value?.let {
        target.value = it
        value = null
    }
}

/**
 * Fills the space and centers one card, with 24 dp of margin on every side.
 */
@Composable
private fun CenteredCard(modifier: Modifier, content: @Composable () -> Unit) {
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { content() }
}

/** Bumped when the appearance settings change, so the app theme reads them again. */
internal val appearanceRevision = mutableIntStateOf(0)

/** The app theme from the appearance settings, the same way CallActivity applies it. */
@Composable
internal fun ElsalorAppTheme(content: @Composable () -> Unit) {
    // Each preference is read again only when appearanceRevision changes. If settings bump it from
    // 0 to 1, all three reads run again on the next composition; otherwise the remembered values
    // are reused.
    val context = LocalContext.current
    val themeMode = remember(appearanceRevision.intValue) { AppearancePreferences.themeMode(context) }
    val appAccent = remember(appearanceRevision.intValue) { AppearancePreferences.accent(context) }
    val textSizeOption = remember(appearanceRevision.intValue) { AppearancePreferences.textSize(context) }
    // Read on every composition, so System mode follows the device's dark setting as it changes,
    // without a revision bump.
    val systemDark = isSystemInDarkTheme()
    val variant = when (themeMode) {
        AppearanceThemeMode.System -> if (systemDark) ElsalorThemeVariant.Dark else ElsalorThemeVariant.Light
        AppearanceThemeMode.Light -> ElsalorThemeVariant.Light
        AppearanceThemeMode.Dark -> ElsalorThemeVariant.Dark
        AppearanceThemeMode.Night -> ElsalorThemeVariant.Night
        AppearanceThemeMode.Sepia -> ElsalorThemeVariant.Sepia
    }
    // Night counts as a dark theme, and Sepia counts as a light one alongside Light.
    ElsalorTheme(
        darkTheme = variant == ElsalorThemeVariant.Dark || variant == ElsalorThemeVariant.Night,
        variant = variant,
        accent = appAccent,
    ) {
        val baseDensity = LocalDensity.current
        // Only fontScale changes; density stays the same, so dp layout sizes hold while sp text
        // grows. For example, a system fontScale of 1.1 and an option scale of 1.2 give 1.32.
        val scaledDensity = remember(baseDensity, textSizeOption) {
            Density(density = baseDensity.density, fontScale = baseDensity.fontScale * textSizeOption.scale)
        }
        // Provided inside ElsalorTheme so everything in content sees the scaled density.
        CompositionLocalProvider(LocalDensity provides scaledDensity) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { content() }
        }
    }
}

/**
 * The settings "check for updates" row: checks once at a time, shows a found update in the update
 * dialog, and reports "up to date" or a failure in the update snackbar and in [manualUpdateStatus].
 */
internal fun runManualUpdateCheck(
    scope: CoroutineScope,
    isCheckingUpdateManually: MutableState<Boolean>,
    context: Context,
    updateState: UpdateUiState,
    updateUpToDateMessage: String,
    updateSnackbarHostState: SnackbarHostState,
    updateCheckFailedMessage: String,
    manualUpdateStatus: MutableState<String?>,
    manualUpdateFailed: MutableState<Boolean>,
) {
    // The flag is set synchronously before launch, so a second tap that comes in during a check
    // returns here without starting another check.
    if (isCheckingUpdateManually.value) return
    isCheckingUpdateManually.value = true
    // Results from an earlier check are cleared up front, so the row shows nothing while the new
    // check runs.
    manualUpdateStatus.value = null
    manualUpdateFailed.value = false
    scope.launch {
        try {
            // Both update outcomes open the shared dialog; only the mandatory one passes true.
            when (val result = UpdateController.check()) {
                is UpdateResult.UpdateAvailable -> updateState.show(result.info, false)
                is UpdateResult.MandatoryUpdate -> updateState.show(result.info, true)
                // showSnackbar suspends until the snackbar goes away, so the check still counts as
                // running, and repeat taps are ignored, until then.
                UpdateResult.UpToDate -> {
                    manualUpdateStatus.value = updateUpToDateMessage
                    updateSnackbarHostState.showSnackbar(
                        UpdateSnackbarVisuals(updateUpToDateMessage, UpdateSnackbarTone.Success),
                    )
                }
                is UpdateResult.Error -> {
                    // Sets the failure flag along with the message so the settings row can style
                    // the status as an error.
                    manualUpdateStatus.value = updateCheckFailedMessage
                    manualUpdateFailed.value = true
                    updateSnackbarHostState.showSnackbar(
                        UpdateSnackbarVisuals(updateCheckFailedMessage, UpdateSnackbarTone.Error),
                    )
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the row never stays stuck in the
            // checking state.
            isCheckingUpdateManually.value = false
        }
    }
}
