/*
 * Keeps the app's session state machine in one StateFlow that moves between Restoring, SignedOut,
 * RestoreFailed, CloudPasswordRequired and Authenticated, driven by login, registration, Google
 * sign-in, persisted-session restore, refresh and logout through AuthRepository. Login,
 * registration, Google sign-in, restore and refresh results all pass through cloudPasswordGate,
 * which decides whether end-to-end keys are ready or a cloud password step must come first.
 * Asynchronous results are fenced by a generation counter that logout and expiry bump, so a reply
 * meant for an older session cannot overwrite a newer state. bootstrapRevision separately lets
 * local chat edits win over a full refresh started earlier. Invalidation and deletion events
 * arrive through observers registered in init and removed in onCleared, and confirmed read
 * receipts are kept per token and merged into restored, refreshed and password-login sessions.
 */
package app.elsalor.messenger.app.session

import android.content.Context
import android.net.Uri
import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.core.common.session.SessionInvalidation
import app.elsalor.messenger.data.auth.model.AuthenticatedSession
import app.elsalor.messenger.data.auth.model.SessionLastMessage
import app.elsalor.messenger.data.auth.remote.RemoteAuthException
import app.elsalor.messenger.data.auth.repository.AuthActionResult
import app.elsalor.messenger.data.auth.repository.AuthRepository
import app.elsalor.messenger.data.auth.repository.RemoteE2eeBackupResult
import app.elsalor.messenger.data.auth.repository.RestoreSessionResult
import app.elsalor.messenger.feature.auth.AuthMode
import app.elsalor.messenger.feature.auth.AuthUiState
import app.elsalor.messenger.feature.auth.CloudPasswordMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Collaborators arrive as function parameters. avatarUploader receives the token, the image uri
 * and a MIME type and returns the URL string that uploadAvatar then saves through updateProfile.
 * The callbacks with empty defaults let callers skip Google credential cleanup, end-of-session
 * hooks, revocation retry scheduling and deletion handling.
 */
class SessionViewModel(
    private val authRepository: AuthRepository,
    private val environment: AppEnvironment,
    private val avatarUploader: suspend (String, Uri, String) -> String,
    private val avatarMimeTypeResolver: (Uri) -> String?,
    private val clearGoogleCredentialState: suspend () -> Unit = {},
    private val onSessionEnded: () -> Unit = {},
    private val scheduleRevocationRetry: () -> Unit = {},
    private val onAccountDeleted: suspend (String) -> Unit = {},
    private val accountDeletedMessage: String? = null,
) : ViewModel() {
    // Starts in Restoring because init immediately launches restorePersistedSession; outside code
    // only sees the read-only uiState view.
    private val _uiState = MutableStateFlow<AppSessionUiState>(AppSessionUiState.Restoring)
    val uiState: StateFlow<AppSessionUiState> = _uiState.asStateFlow()
    // Evaluated once at construction: demo entry is offered only for debug builds whose
    // environment name is exactly "dev", and enterDemoSession checks this flag again.
    val canEnterDemoSession = environment.isDebug && environment.name == "dev"
    // Generation gates stale completions after logout/account switch; bootstrap revision lets
    // newer chat-read-pointer facts supersede older full bootstrap merges without cancellation.
    private var generation = 0L
    // Bumped by every local chat mutation and by each refreshBootstrap call; a refresh applies its
    // result only if the value it took is still current. Example: a refresh takes 5, markChatRead
    // then bumps it to 6, so that refresh's result is discarded.
    private var bootstrapRevision = 0L
    // Google ID token held between a UsernameRequired reply and submitGoogleUsername; cleared on a
    // new Google attempt, on dialog dismissal, on logout and on success or pending-stored-session
    // outcomes.
    private var pendingGoogleIdToken: String? = null
    // Receipt facts exist only for a backend-confirmed read. The set is cleared at the identity
    // boundary so stale server confirmation can never leak into a subsequent account session.
    private var receiptToken: String? = null
    // Insertion-ordered pairs of chat id and message id, so the eviction in observeMessageReads
    // removes the oldest confirmations first.
    private val confirmedMessageReads = linkedSetOf<Pair<String, String>>()

    // Runs when the shared invalidation source reports a token, and acts only if that token
    // belongs to the Authenticated or CloudPasswordRequired session shown when the coroutine runs;
    // any other token is ignored.
    private val invalidationObserver: (String?) -> Unit = { token ->
        viewModelScope.launch {
            val expected = (_uiState.value as? AppSessionUiState.Authenticated)
                ?.session
                ?.takeIf { it.token == token }
                ?: (_uiState.value as? AppSessionUiState.CloudPasswordRequired)
                    ?.session
                    ?.takeIf { it.token == token }
                ?: return@launch
            // A deleted account's token reaches this observer too; the deletion observer ends that session.
            if (expected.user.id in deletedOwners) return@launch
            // expireSession suspends, so the state is read again afterwards. Only if the same
            // token is still shown are the generation bumped, onSessionEnded fired and the form
            // shown, which leaves a session that replaced it in the meantime untouched.
            authRepository.expireSession(expected.token)
            val current = _uiState.value
            val currentAuthoritativelyEnded = when (current) {
                is AppSessionUiState.Authenticated -> current.session.token == expected.token
                is AppSessionUiState.CloudPasswordRequired -> current.session.token == expected.token
                else -> false
            }
            if (currentAuthoritativelyEnded) {
                generation += 1
                onSessionEnded()
                _uiState.value = AppSessionUiState.SignedOut(
                    AuthUiState(infoMessage = "Сессия истекла. Войдите снова, чтобы продолжить."),
                )
            }
        }
    }

    // Ids of users whose deletion purge is under way or has succeeded; invalidationObserver skips
    // tokens of these users so the deletion flow alone ends their session.
    private val deletedOwners = linkedSetOf<String>()

    // Unlike invalidationObserver, which checks ownership only inside a launched coroutine, this
    // lambda finds the owner synchronously when the event is delivered and marks it before
    // launching.
    private val deletionObserver: (String) -> Unit = { token ->
        val current = _uiState.value
        val owner = when (current) {
            is AppSessionUiState.Authenticated -> current.session
            is AppSessionUiState.CloudPasswordRequired -> current.session
            else -> null
        }?.takeIf { it.token == token }?.user?.id
        if (owner != null) {
            // Recorded at once, before the general listeners hear of the same token. A failed purge
            // takes the record back and leaves the UI untouched.
            deletedOwners += owner
            viewModelScope.launch {
                val user = owner
                // A false return from purgeDeletedAccount removes the mark again, so later
                // invalidations for that user are handled normally; on true, onAccountDeleted runs
                // before the state check below.
                if (!authRepository.purgeDeletedAccount(user, token)) deletedOwners -= owner
                else {
                    onAccountDeleted(user)
                    val latest = _uiState.value
                    val latestToken = when (latest) {
                        is AppSessionUiState.Authenticated -> latest.session.token
                        is AppSessionUiState.CloudPasswordRequired -> latest.session.token
                        else -> null
                    }
                    // Replace the visible state only while the deleted session is still shown.
                    if (latestToken == token) {
                        // Same ending sequence as an expired session: the generation bump makes
                        // in-flight requests of the deleted session drop their results.
                        generation += 1
                        onSessionEnded()
                        _uiState.value = AppSessionUiState.SignedOut(
                            AuthUiState(infoMessage = accountDeletedMessage),
                        )
                    }
                }
            }
        }
    }

    // Both observers are registered before the restore starts; the restore sets Restoring
    // synchronously and finishes asynchronously.
    init {
        SessionInvalidation.observe(invalidationObserver)
        SessionInvalidation.observeDeletion(deletionObserver)
        restorePersistedSession()
    }

    // Returns the shown Authenticated state only when its token equals expectedToken. Receipts
    // belong to one token: the first call under a different token empties the set and adopts the
    // new one. Example: reads stored for token A, then session B is shown; a call with B clears
    // A's pairs and sets receiptToken to B, while a late call with A returns null.
    private fun ownReceiptScope(expectedToken: String): AppSessionUiState.Authenticated? {
        val authenticated = _uiState.value as? AppSessionUiState.Authenticated
            ?: return null
        if (authenticated.session.token != expectedToken) return null
        if (receiptToken != expectedToken) {
            confirmedMessageReads.clear()
            receiptToken = expectedToken
        }
        return authenticated
    }

    // Records backend-confirmed reads for the current session token (keeping at most 2000) and
    // applies them to the chat previews.
    fun observeMessageReads(expectedToken: String, chatId: String, messageIds: List<String>) {
        // A call for a token that is not the shown one records nothing.
        val authenticated = ownReceiptScope(expectedToken) ?: return

        messageIds.forEach { messageId ->
            confirmedMessageReads += chatId to messageId
        }
        // Re-adding an existing pair keeps its original position, so eviction follows the first
        // confirmation. Example: the set holds 2,000 pairs and three new ones arrive; the loop
        // removes the three oldest, leaving 2,000.
        while (confirmedMessageReads.size > 2_000) {
            confirmedMessageReads.remove(confirmedMessageReads.first())
        }

        // applyConfirmedReads returns a copy; the data-class comparison avoids publishing an equal
        // state when no preview changed.
        val nextSession = applyConfirmedReads(authenticated.session)
        if (nextSession != authenticated.session) {
            _uiState.value = authenticated.copy(session = nextSession)
        }
    }

    // Applies a confirmed archive change to the matching chat. Bumping the bootstrap revision keeps
    // an older full refresh from overwriting it.
    fun confirmChatArchive(expectedToken: String, chatId: String, archived: Boolean) {
        // Only the session with the expected token is touched; a chat id that matches nothing
        // still bumps the revision and republishes an equal session.
        val authenticated = _uiState.value as? AppSessionUiState.Authenticated ?: return
        if (authenticated.session.token != expectedToken) return
        bootstrapRevision += 1
        _uiState.value = authenticated.copy(
            session = authenticated.session.copy(
                chats = authenticated.session.chats.map { chat ->
                    if (chat.id == chatId) chat.copy(isArchived = archived) else chat
                },
            ),
        )
    }

    // Drops every confirmed read receipt of the session and clears the read flag of each chat
    // preview. Bumping the revision makes an older refresh discard its result.
    fun invalidateMessageReads(expectedToken: String) {
        // ownReceiptScope also switches the receipt scope on a token change before the set is
        // emptied here.
        val authenticated = ownReceiptScope(expectedToken) ?: return
        bootstrapRevision += 1
        confirmedMessageReads.clear()
        // Setting read to null leaves the receipt state unknown rather than false; chats without a
        // last message keep null.
        _uiState.value = authenticated.copy(
            session = authenticated.session.copy(
                chats = authenticated.session.chats.map { chat ->
                    chat.copy(lastMessage = chat.lastMessage?.copy(read = null))
                },
            ),
        )
    }

    // Clears the last-seen data of the given user, or of every chat member when subjectId is null.
    // Bump the revision so an older full refresh cannot restore a stale timestamp.
    fun invalidatePresence(expectedToken: String, subjectId: String?) {
        // Token-checked like confirmChatArchive; a null subjectId resets presence in every chat.
        val authenticated = _uiState.value as? AppSessionUiState.Authenticated ?: return
        if (authenticated.session.token != expectedToken) return
        bootstrapRevision += 1
        // A chat matches through either its id list or its member list. Matching chats also lose
        // their own last-seen time, not just member timestamps.
        val nextSession = authenticated.session.copy(
            chats = authenticated.session.chats.map { chat ->
                if (
                    subjectId == null ||
                    subjectId in chat.otherUserIds ||
                    chat.otherMembers.any { it.id == subjectId }
                ) {
                    // Example: subjectId "u1" and a chat with members u1 and u2; u1's timestamp
                    // and the chat's own lastSeenAtIso become null while u2 keeps its value.
                    chat.copy(
                        otherMembers = chat.otherMembers.map { member ->
                            if (subjectId == null || member.id == subjectId) {
                                member.copy(lastSeenAtIso = null)
                            } else {
                                member
                            }
                        },
                        lastSeenAtIso = null,
                    )
                } else {
                    chat
                }
            },
        )
        _uiState.value = authenticated.copy(session = nextSession)
    }

    // Marks a chat's last message as read when its read was confirmed under the same token.
    private fun applyConfirmedReads(session: AuthenticatedSession): AuthenticatedSession {
        // Reads recorded under another token are never applied: a session with a token different
        // from receiptToken is returned unchanged. The merge only sets read to true for a last
        // message whose id was confirmed and never clears a flag.
        if (receiptToken != session.token) return session
        return session.copy(
            chats = session.chats.map { chat ->
                val last = chat.lastMessage
                if (last != null && last.id != null && (chat.id to last.id) in confirmedMessageReads) {
                    chat.copy(lastMessage = last.copy(read = true))
                } else {
                    chat
                }
            },
        )
    }

    // Removing both observers stops events from reaching a cleared ViewModel whose viewModelScope
    // is already cancelled.
    override fun onCleared() {
        SessionInvalidation.remove(invalidationObserver)
        SessionInvalidation.removeDeletion(deletionObserver)
        super.onCleared()
    }

    // True only while the same token and user are shown and the generation is unchanged since
    // capture, so token rotation supersedes older requests.
    private fun owns(session: AuthenticatedSession, capturedGeneration: Long): Boolean {
        // Used after suspending calls. The generation check also rejects a logout followed by a
        // new login with the same token and user, because logout bumps generation.
        val authenticated = _uiState.value as? AppSessionUiState.Authenticated ?: return false
        return generation == capturedGeneration &&
            authenticated.session.token == session.token &&
            authenticated.session.user.id == session.user.id
    }

    // Each form edit applies only in SignedOut and clears the error; a mode switch also clears the
    // info message.
    fun onModeChange(mode: AuthMode) {
        updateSignedOutState {
            it.copy(mode = mode, errorMessage = null, infoMessage = null)
        }
    }

    fun onUsernameChange(value: String) {
        updateSignedOutState { it.copy(username = value, errorMessage = null) }
    }

    fun onDisplayNameChange(value: String) {
        updateSignedOutState { it.copy(displayName = value, errorMessage = null) }
    }

    fun onEmailChange(value: String) {
        updateSignedOutState { it.copy(email = value, errorMessage = null) }
    }

    fun onPasswordChange(value: String) {
        updateSignedOutState { it.copy(password = value, errorMessage = null) }
    }

    // Rejects a second submission while one runs, validates synchronously, marks the form
    // submitting, then calls the repository in a coroutine. The state stays SignedOut while in
    // flight, so the edit handlers can still change fields.
    fun submitAuth() {
        val current = _uiState.value as? AppSessionUiState.SignedOut ?: return
        val authState = current.authState
        if (authState.isSubmitting || authState.isGoogleSubmitting) return

        val validationError = validate(authState)
        if (validationError != null) {
            _uiState.value = current.copy(
                authState = authState.copy(errorMessage = validationError),
            )
            return
        }

        _uiState.value = current.copy(
            authState = authState.copy(
                isSubmitting = true,
                errorMessage = null,
                infoMessage = null,
            ),
        )

        val submittedGeneration = generation
        viewModelScope.launch {
            // The form is read again inside the coroutine, so the fields sent are those present
            // when it starts; if the state already left SignedOut nothing is sent.
            val activeState = _uiState.value as? AppSessionUiState.SignedOut ?: return@launch
            val activeAuth = activeState.authState
            val result = when (activeAuth.mode) {
                AuthMode.Login -> authRepository.login(
                    username = activeAuth.username,
                    password = activeAuth.password,
                )
                // Only the email is trimmed; username and password are sent as entered, matching
                // how validate treats the password.
                AuthMode.SignUp -> authRepository.register(
                    username = activeAuth.username,
                    displayName = activeAuth.displayName,
                    password = activeAuth.password,
                    email = activeAuth.email.trim(),
                )
            }

            // If logout or a session end ran during the request, the result is dropped and the
            // replacing state is left as it is.
            if (generation != submittedGeneration) return@launch
            when (result) {
                is AuthActionResult.Success -> {
                    val reconciledSession = applyConfirmedReads(result.session)
                    val nextState = cloudPasswordGate(reconciledSession)
                    // cloudPasswordGate suspends on a key check, so the generation is tested again
                    // before publishing.
                    if (generation == submittedGeneration) {
                        _uiState.value = nextState
                    }
                }
                is AuthActionResult.Failure -> {
                    _uiState.value = AppSessionUiState.SignedOut(
                        activeAuth.copy(isSubmitting = false, errorMessage = result.message),
                    )
                }
                is AuthActionResult.PendingStoredSession -> {
                    // A pending stored session goes to the restore-failed screen instead of the
                    // form, so the retry there runs retrySessionRestore.
                    _uiState.value = AppSessionUiState.RestoreFailed(result.message)
                }
                is AuthActionResult.UsernameRequired -> {
                    // Failure and UsernameRequired both rebuild the form from the snapshot taken
                    // when the coroutine started, so edits made while waiting are replaced by it.
                    _uiState.value = AppSessionUiState.SignedOut(
                        activeAuth.copy(isSubmitting = false, errorMessage = result.message),
                    )
                }
            }
        }
    }

    // No local validation runs here; the activity context is handed to tryLoginWithGoogle and the
    // form's username is only an optional extra.
    fun signInWithGoogle(activityContext: Context) {
        val current = _uiState.value as? AppSessionUiState.SignedOut ?: return
        // Forget any pending Google onboarding token from an earlier attempt.
        pendingGoogleIdToken = null
        _uiState.value = current.copy(
            authState = current.authState.copy(
                isSubmitting = true,
                errorMessage = null,
                infoMessage = null,
                googleUsernameErrorMessage = null,
            ),
        )

        viewModelScope.launch {
            val lookup = authRepository.tryLoginWithGoogle(activityContext)
            // If the screen left SignedOut during the lookup, the result is ignored.
            val currentUiState = _uiState.value as? AppSessionUiState.SignedOut ?: return@launch
            // isSubmitting is cleared before the server exchange; completeGoogleSignIn then
            // snapshots this updated state and builds its replies on it.
            _uiState.value = currentUiState.copy(
                authState = currentUiState.authState.copy(isSubmitting = false),
            )

            when (lookup) {
                is GoogleSignInLookupResult.Success -> {
                    // A username typed in the form is passed along, with a blank field turned into
                    // null.
                    completeGoogleSignIn(
                        idToken = lookup.result.idToken,
                        username = currentUiState.authState.username.takeUnless { it.isBlank() },
                    )
                }

                // A cancelled lookup leaves the form as it is, with submitting already turned off.
                GoogleSignInLookupResult.Cancelled -> Unit

                is GoogleSignInLookupResult.Failure -> {
                    // googleSignInErrorMessage rethrows a CancellationException cause instead of
                    // producing a message.
                    updateSignedOutState {
                        it.copy(
                            isSubmitting = false,
                            errorMessage = googleSignInErrorMessage(lookup.cause),
                        )
                    }
                }
            }
        }
    }

    fun onGoogleUsernameChange(value: String) {
        updateSignedOutState { it.copy(googleUsername = value, googleUsernameErrorMessage = null) }
    }

    fun submitGoogleUsername() {
        // Without a token kept from a UsernameRequired reply this is a no-op.
        val idToken = pendingGoogleIdToken ?: return
        val current = _uiState.value as? AppSessionUiState.SignedOut ?: return
        // The username is trimmed before the blank check and before sending, so "  " counts as
        // empty and " bob " is sent as "bob".
        val username = current.authState.googleUsername.trim()
        if (username.isBlank()) {
            _uiState.value = current.copy(
                authState = current.authState.copy(
                    googleUsernameErrorMessage = "Введите имя пользователя.",
                ),
            )
            return
        }

        _uiState.value = current.copy(
            authState = current.authState.copy(
                isSubmitting = true,
                errorMessage = null,
                googleUsernameErrorMessage = null,
            ),
        )

        viewModelScope.launch {
            // While the dialog is visible, completeGoogleSignIn puts a failure into the dialog's
            // own error field.
            completeGoogleSignIn(idToken = idToken, username = username)
        }
    }

    fun dismissGoogleUsernameDialog() {
        // Dropping the token makes a later submitGoogleUsername a no-op until a new
        // UsernameRequired reply arrives.
        pendingGoogleIdToken = null
        updateSignedOutState {
            it.copy(
                googleUsernameDialogVisible = false,
                googleUsername = "",
                googleUsernameErrorMessage = null,
                isSubmitting = false,
            )
        }
    }

    fun retrySessionRestore() {
        // Same path as startup: shows Restoring and reloads the stored session.
        restorePersistedSession()
    }

    fun useAnotherAccount() {
        viewModelScope.launch {
            // Credential cleanup runs first and swallows its errors, so a failure there cannot
            // stop the stored session from being cleared.
            clearGoogleCredentialStateQuietly()
            authRepository.clearStoredSession()
            _uiState.value = AppSessionUiState.SignedOut(
                AuthUiState(
                    infoMessage = "Сохраненная сессия очищена. Войдите снова, чтобы продолжить.",
                ),
            )
        }
    }

    // Token-fenced termination. Supersede the generation and reset the UI synchronously, before the
    // backend logout runs.
    fun logout() {
        // Token of whichever session is shown, or null when signed out or restoring; the null is
        // still passed to the repository.
        val token = when (val state = _uiState.value) {
            is AppSessionUiState.Authenticated -> state.session.token
            is AppSessionUiState.CloudPasswordRequired -> state.session.token
            else -> null
        }
        // Bumping first makes every captured generation stale, so pending login, refresh, profile
        // and Google results are discarded after the reset; clearing the receipt scope ends
        // confirmed reads for this identity.
        generation += 1
        pendingGoogleIdToken = null
        receiptToken = null
        confirmedMessageReads.clear()
        onSessionEnded()
        _uiState.value = AppSessionUiState.SignedOut(AuthUiState(infoMessage = "Вы вышли из аккаунта."))
        // Runs after the UI already shows the signed-out form, so a slow or failing backend call
        // never delays the reset.
        viewModelScope.launch {
            // Background revocation; the repository gets scheduleRevocationRetry for a later retry.
            authRepository.logout(token, scheduleRevocationRetry)
            clearGoogleCredentialStateQuietly()
        }
    }

    fun refreshBootstrap() {
        // The revision is taken before the state check, so even a call made outside Authenticated
        // supersedes earlier refreshes.
        val newerRevision = ++bootstrapRevision
        val authenticated = _uiState.value as? AppSessionUiState.Authenticated ?: return
        val submittedGeneration = generation
        viewModelScope.launch {
            when (val result = authRepository.restoreSession()) {
                is RestoreSessionResult.Success -> {
                    // Skip the result if the session was replaced or a newer revision started.
                    if (!owns(authenticated.session, submittedGeneration) || newerRevision != bootstrapRevision) {
                        return@launch
                    }

                    // The check is repeated after cloudPasswordGate because its key lookup
                    // suspends and a local edit or logout can land meanwhile. Example: a refresh
                    // takes revision 7, markChatRead bumps to 8 during the gate, so this result is
                    // dropped.
                    val refreshed = applyConfirmedReads(result.session)
                    val nextState = cloudPasswordGate(refreshed)
                    if (!owns(authenticated.session, submittedGeneration) || newerRevision != bootstrapRevision) {
                        return@launch
                    }
                    _uiState.value = nextState
                }
                is RestoreSessionResult.Expired -> {
                    // Expiry ends the session only if it is still the one that asked; otherwise
                    // the newer state is kept.
                    if (owns(authenticated.session, submittedGeneration)) {
                        generation += 1
                        onSessionEnded()
                        _uiState.value = AppSessionUiState.SignedOut(
                            AuthUiState(infoMessage = "Сессия истекла. Войдите снова, чтобы продолжить."),
                        )
                    }
                }
                // A missing stored session during a refresh ends the shown session the same way as
                // expiry.
                RestoreSessionResult.NoSession -> {
                    if (owns(authenticated.session, submittedGeneration)) {
                        generation += 1
                        onSessionEnded()
                        _uiState.value = AppSessionUiState.SignedOut(
                            AuthUiState(infoMessage = "Сессия истекла. Войдите снова, чтобы продолжить."),
                        )
                    }
                }
                is RestoreSessionResult.Failure -> {
                    // Keep the current authenticated shell; a failed bootstrap refresh must not
                    // log the user out by itself.
                }
            }
        }
    }

    fun updateChatLastMessage(
        chatId: String,
        senderId: String,
        text: String?,
        iv: String?,
        timeIso: String,
        mediaUrl: String?,
        mediaType: String?,
    ) {
        // Not token-checked: it applies to whichever Authenticated session is shown. The last
        // message is a new object built from the given fields only, so an earlier id or read value
        // is not carried over.
        val authenticated = _uiState.value as? AppSessionUiState.Authenticated ?: return
        // Bumped even when no chat id matches.
        bootstrapRevision += 1
        val updatedChats = authenticated.session.chats.map { chat ->
            if (chat.id == chatId) {
                chat.copy(
                    lastMessage = SessionLastMessage(
                        text = text,
                        iv = iv,
                        timeIso = timeIso,
                        senderId = senderId,
                        mediaUrl = mediaUrl,
                        mediaType = mediaType,
                    ),
                )
            } else {
                chat
            }
        }
        _uiState.value = AppSessionUiState.Authenticated(
            session = authenticated.session.copy(chats = updatedChats),
        )
    }

    /**
     * Applies the unread count reported after a chat was opened, without waiting for a refresh.
     */
    fun markChatRead(chatId: String, unreadCount: Int) {
        // Bump the revision so a full refresh started before this call cannot restore the old
        // badge. This happens even when the count is unchanged.
        bootstrapRevision += 1
        // The revision bump above happens even when the state is not Authenticated.
        val authenticated = _uiState.value as? AppSessionUiState.Authenticated ?: return
        var changed = false
        val updatedChats = authenticated.session.chats.map { chat ->
            if (chat.id == chatId && chat.unreadCount != unreadCount) {
                changed = true
                chat.copy(unreadCount = unreadCount.coerceAtLeast(0))
            } else {
                chat
            }
        }
        if (changed) {
            _uiState.value = AppSessionUiState.Authenticated(
                session = authenticated.session.copy(chats = updatedChats),
            )
        }
    }

    // Suspends in the caller's scope and sends the token of the session shown at call time; null
    // fields are passed through to the repository as they are.
    suspend fun updateProfile(
        displayName: String? = null,
        bio: String? = null,
        email: String? = null,
        phone: String? = null,
        avatarUrl: String? = null,
    ): Result<Unit> {
        val currentSession = _uiState.value as? AppSessionUiState.Authenticated
            ?: return Result.failure(IllegalStateException("Войдите снова, чтобы обновить профиль."))
        val expectedGeneration = generation
        val result = authRepository.updateProfile(
            displayName = displayName,
            bio = bio,
            email = email,
            phone = phone,
            avatar = avatarUrl,
            token = currentSession.session.token,
        )
        // On success the new user is applied only while owns still holds for the captured
        // generation. Otherwise the CancellationException thrown inside map is rethrown by
        // Result.map and reaches the caller as an exception rather than a failed Result.
        return if (result.isSuccess) {
            // Apply the updated user only while the same session is still shown.
            result.map { updatedUser ->
                if (!owns(currentSession.session, expectedGeneration)) {
                    // A newer session superseded this request; report cancellation, not an error.
                    throw CancellationException("Profile session changed")
                }
                // The cast holds because owns just confirmed Authenticated; copying the shown
                // session keeps chat changes made while the request ran.
                _uiState.value = AppSessionUiState.Authenticated(
                    session = (_uiState.value as AppSessionUiState.Authenticated).session.copy(
                        user = updatedUser,
                    ),
                )
            }
        } else {
            // The failure is returned with the repository's original exception.
            Result.failure(result.exceptionOrNull()!!)
        }
    }

    suspend fun uploadAvatar(uri: Uri): Result<String> {
        val authenticated = _uiState.value as? AppSessionUiState.Authenticated
            ?: return Result.failure(IllegalStateException("Войдите снова, чтобы обновить аватар."))
        val expectedGeneration = generation
        val mimeType = avatarMimeTypeResolver(uri).orEmpty()
            .takeIf { it.startsWith("image/") }
            ?: "image/*"

        val avatarUrl = try {
            avatarUploader(authenticated.session.token, uri, mimeType)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return Result.failure(
                Exception("Сейчас не удалось загрузить аватар.", error),
            )
        }

        // The upload suspends; if the session changed meanwhile, the URL is not saved to another
        // account.
        if (!owns(authenticated.session, expectedGeneration)) {
            return Result.failure(IllegalStateException("Сессия изменилась."))
        }
        // updateProfile captures the generation again and may itself throw CancellationException.
        return updateProfile(avatarUrl = avatarUrl).map {
            // Prefer the avatar of the currently shown user; fall back to the uploaded URL.
            (_uiState.value as? AppSessionUiState.Authenticated)
                ?.session
                ?.user
                ?.avatar
                ?: avatarUrl
        }
    }

    fun enterDemoSession() {
        // Checked here too, so callers cannot enter the demo outside the allowed build.
        if (!canEnterDemoSession) return
        viewModelScope.launch {
            // The stored session is cleared first; the demo session then skips cloudPasswordGate.
            authRepository.clearStoredSession()
            _uiState.value = AppSessionUiState.Authenticated(createDemoAuthenticatedSession())
        }
    }

    // Lets a session through only when a key backup exists and this device holds the private key;
    // otherwise asks for the cloud password in the fitting mode.
    private suspend fun cloudPasswordGate(session: AuthenticatedSession): AppSessionUiState {
        // Captured so a 401 fires onSessionEnded only when no ending path ran during the key
        // check.
        val gateGeneration = generation
        val backupFacts = session.e2ee.hasKeyBackup || session.user.hasKeyBackup
        val localKeyReady = try {
            authRepository.hasLocalE2eePrivateKeyForUser(
                userId = session.user.id,
                token = session.token,
            )
        } catch (error: RemoteAuthException) {
            // Only 401 is handled; other remote errors and other exception types propagate into
            // the caller's coroutine.
            if (error.statusCode != 401) throw error
            // A 401 ends the session.
            authRepository.expireSession(session.token)
            if (generation == gateGeneration) onSessionEnded()
            // The gate itself does not bump generation; callers publish this SignedOut state only
            // after their own generation check.
            return AppSessionUiState.SignedOut(
                AuthUiState(infoMessage = "Сессия истекла. Войдите снова, чтобы продолжить."),
            )
        }
        // Mode examples: backup present without a local key gives Unlock; no backup, keys or
        // public key on the server and no local key gives Unavailable; no backup and no keys gives
        // Setup; no backup with keys and a local key also gives Setup.
        return if (backupFacts && localKeyReady) {
            AppSessionUiState.Authenticated(session)
        } else {
            AppSessionUiState.CloudPasswordRequired(
                session = session,
                mode = when {
                    backupFacts -> CloudPasswordMode.Unlock
                    (session.e2ee.hasKeys || session.user.hasE2eePublicKey) && !localKeyReady ->
                        CloudPasswordMode.Unavailable
                    else -> CloudPasswordMode.Setup
                },
            )
        }
    }

    fun submitCloudPassword(password: String) {
        val current = _uiState.value as? AppSessionUiState.CloudPasswordRequired ?: return
        // Blocks a second submission; Unavailable accepts an empty password because it sends no
        // request.
        if (current.isSubmitting ||
            (current.mode != CloudPasswordMode.Unavailable && password.isEmpty())
        ) {
            return
        }

        // This exact value is kept for the equality check after the request.
        val submitting = current.copy(isSubmitting = true, error = null)
        _uiState.value = submitting
        viewModelScope.launch {
            val result = when (current.mode) {
                CloudPasswordMode.Setup -> authRepository.setupE2eeKeyBackup(
                    token = current.session.token,
                    cloudPassword = password,
                )
                // Unavailable never calls the repository, so its result lands in the error branch
                // below with the retry hint.
                CloudPasswordMode.Unavailable ->
                    RemoteE2eeBackupResult.Unavailable
                else -> authRepository.recoverE2eeKeyBackup(
                    token = current.session.token,
                    cloudPassword = password,
                )
            }
            // Drop the result if the gate was replaced while the request was in flight.
            if (_uiState.value != submitting) return@launch
            // Recovered and Installed unlock the same session unchanged; every other result
            // returns to the gate with isSubmitting off.
            _uiState.value = when (result) {
                is RemoteE2eeBackupResult.Recovered,
                is RemoteE2eeBackupResult.Installed ->
                    AppSessionUiState.Authenticated(current.session)

                is RemoteE2eeBackupResult.WrongPassword ->
                    current.copy(
                        isSubmitting = false,
                        error = "Неверный облачный пароль.",
                    )

                else ->
                    current.copy(
                        isSubmitting = false,
                        error = when (current.mode) {
                            CloudPasswordMode.Setup ->
                                "Сейчас не удалось включить надёжное шифрование."
                            CloudPasswordMode.Unavailable ->
                                "Попросите устройство с проверенным ключом или другого " +
                                    "владельца диалога вернуться в сеть, затем попробуйте снова."
                            else ->
                                "Сейчас не удалось восстановить защищённую историю."
                        },
                    )
            }
        }
    }

    private fun restorePersistedSession() {
        // Set synchronously so the UI shows Restoring at once, on startup and on retry.
        _uiState.value = AppSessionUiState.Restoring
        val submittedGeneration = generation
        viewModelScope.launch {
            // Revocations left over from an earlier logout are retried by SessionRevocationJob.
            val result = authRepository.restoreSession()
            // Logout or an invalidation during the restore bumps generation, so the stale result
            // is dropped.
            if (generation != submittedGeneration) return@launch
            when (result) {
                is RestoreSessionResult.Success -> {
                    // Confirmed reads are merged only when receiptToken equals the restored
                    // session's token.
                    val reconciledSession = applyConfirmedReads(result.session)
                    val nextState = cloudPasswordGate(reconciledSession)
                    if (generation == submittedGeneration) _uiState.value = nextState
                }
                is RestoreSessionResult.Expired -> {
                    // Expired shows the repository's message directly and calls no onSessionEnded.
                    _uiState.value = AppSessionUiState.SignedOut(
                        AuthUiState(infoMessage = result.message),
                    )
                }
                is RestoreSessionResult.Failure -> {
                    // A transient network/server failure is deliberately not treated as proof that
                    // the backend invalidated the local token.
                    _uiState.value = AppSessionUiState.RestoreFailed(result.message)
                }
                RestoreSessionResult.NoSession -> {
                    // No stored session: an empty sign-in form.
                    _uiState.value = AppSessionUiState.SignedOut(AuthUiState())
                }
            }
        }
    }

    private suspend fun completeGoogleSignIn(idToken: String, username: String?) {
        // Requires SignedOut at entry; the form snapshot taken here is what failure and username
        // replies build on.
        val current = _uiState.value as? AppSessionUiState.SignedOut ?: return
        val authState = current.authState
        val submittedGeneration = generation
        val result = authRepository.loginWithGoogle(idToken, username)
        // Results that arrive after logout or another session end are dropped.
        if (generation != submittedGeneration) return
        when (result) {
            is AuthActionResult.Failure -> {
                // With the username dialog open, the message goes to the dialog's field and the
                // main error is cleared; otherwise the main error gets it and the dialog's error
                // is kept.
                _uiState.value = AppSessionUiState.SignedOut(
                    authState.copy(
                        isSubmitting = false,
                        errorMessage = if (authState.googleUsernameDialogVisible) {
                            null
                        } else {
                            result.message
                        },
                        googleUsernameErrorMessage = if (authState.googleUsernameDialogVisible) {
                            result.message
                        } else {
                            authState.googleUsernameErrorMessage
                        },
                    ),
                )
            }

            is AuthActionResult.PendingStoredSession -> {
                pendingGoogleIdToken = null
                _uiState.value = AppSessionUiState.RestoreFailed(result.message)
            }

            is AuthActionResult.Success -> {
                pendingGoogleIdToken = null
                // Unlike password login, this path does not merge confirmed reads before the gate.
                val nextState = cloudPasswordGate(result.session)
                if (generation == submittedGeneration) _uiState.value = nextState
            }

            is AuthActionResult.UsernameRequired -> {
                // Keeps the token so submitGoogleUsername can retry with a chosen username.
                pendingGoogleIdToken = idToken
                _uiState.value = AppSessionUiState.SignedOut(
                    authState.copy(
                        isSubmitting = false,
                        googleUsernameDialogVisible = true,
                        googleUsernameErrorMessage = null,
                        infoMessage = result.message,
                        errorMessage = null,
                    ),
                )
            }
        }
    }

    // Checks run in order and the first failure wins. The password is not trimmed: "   " fails the
    // blank check, "abc" passes it but fails the length check. Display name and email are checked
    // only in SignUp, with the email trimmed and matched against Patterns.EMAIL_ADDRESS.
    private fun validate(authState: AuthUiState): String? {
        if (authState.username.trim().isBlank()) {
            return "Введите имя пользователя."
        }
        if (authState.password.isBlank()) {
            return "Введите пароль."
        }
        if (authState.password.length < 4) {
            return "Пароль должен быть не короче 4 символов."
        }
        if (authState.mode == AuthMode.SignUp) {
            if (authState.displayName.trim().isBlank()) {
                return "Введите отображаемое имя."
            }
            if (authState.email.trim().isBlank()) {
                return "Введите эл. почту."
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(authState.email.trim()).matches()) {
                return "Введите корректный адрес эл. почты."
            }
        }
        return null
    }

    private fun updateSignedOutState(transform: (AuthUiState) -> AuthUiState) {
        // Silent no-op outside SignedOut, so form events arriving after sign-in change nothing.
        val current = _uiState.value as? AppSessionUiState.SignedOut ?: return
        _uiState.value = current.copy(authState = transform(current.authState))
    }

    private suspend fun clearGoogleCredentialStateQuietly() {
        // Cancellation is rethrown so the enclosing coroutine still stops.
        try {
            clearGoogleCredentialState()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Credential-Manager chooser cleanup must never prevent backend logout from clearing
            // the local Elsalor session.
        }
    }

    private fun googleSignInErrorMessage(error: Throwable): String {
        // Cancellation propagates instead of becoming a message, so the caller stops rather than
        // shows an error.
        if (error is CancellationException) throw error
        // Matching is by case-insensitive substring of the exception message; a null message falls
        // to the generic text.
        return when {
            error.message?.contains("Google Web Client ID", ignoreCase = true) == true ->
                "Google Web Client ID не настроен."
            error.message?.contains("activity context", ignoreCase = true) == true ->
                "Для входа через Google нужен экран приложения."
            else -> "Сейчас не удалось войти через Google."
        }
    }

    companion object {
        fun factory(
            context: Context,
            environment: AppEnvironment,
        ): ViewModelProvider.Factory {
            // Construction is delegated to SessionViewModelFactory with the given context and
            // environment.
            return SessionViewModelFactory(context, environment)
        }
    }
}
