package app.elsalor.messenger.feature.chatlist

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.UserSearchResult
import app.elsalor.messenger.core.common.repository.UserRepository
import app.elsalor.messenger.core.designsystem.component.ElsalorOutlinedTextField
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bottom sheet for creating a group chat.
 * - Step 1: compose the member list via a username search.
 * - Step 2: set an optional photo, name, and description, then tap "Создать".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewGroupSheet(
        userRepository: UserRepository,
        onDismiss: () -> Unit,
        onCreateGroup: suspend (name: String, memberIds: List<String>, description: String, avatarMediaKey: String) -> String,
        onUploadAvatar: suspend (uri: Uri, contentTypeHint: String, onProgress: (Float) -> Unit) -> String,
        onChatCreated: (chatId: String, title: String) -> Unit
) {
    // Skipping the partially expanded state makes the sheet open at full height, which leaves room
    // for the results list in step 1 and the form in step 2.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This scope belongs to the composition, so a create flow launched from the button is
    // cancelled if the sheet leaves the composition mid-request. The CancellationException
    // rethrows further down let that cancellation propagate.
    val scope = rememberCoroutineScope()
    // Kept so that non-composable code, such as the search effect and the button's coroutine, can
    // resolve strings and reach the content resolver; stringResource cannot be called there.
    val context = LocalContext.current

    // step 1 = pick members, step 2 = set name/photo
    var step by remember { mutableStateOf(1) }

    // search state
    var searchQuery by remember { mutableStateOf("") }
    // Drives the results area in step 1. Only the search effect below writes it, moving from Idle
    // to Loading and then to Results, Empty or Error.
    var searchState by remember { mutableStateOf<UserSearchUiState>(UserSearchUiState.Idle) }
    // Kept in the order users were picked, and everything compares by id. Membership checks,
    // removal and the id list sent to onCreateGroup all use ids, and a tap on an already selected
    // row removes that user, so the list cannot pick up a duplicate.
    var selectedUsers by remember { mutableStateOf<List<UserSearchResult>>(emptyList()) }

    // group-creation state
    var groupName by remember { mutableStateOf("") }
    // Sent to onCreateGroup exactly as typed, without trimming.
    var description by remember { mutableStateOf("") }
    // Null until the picker returns an image. While it is non-null, step 2 shows a preview and the
    // create flow uploads the image before creating the group.
    var avatarUri by remember { mutableStateOf<Uri?>(null) }
    // Written from the upload progress callback and read by the linear indicator, which is only
    // visible while isUploading is true.
    var uploadProgress by remember { mutableFloatStateOf(0f) }
    // True only during the avatar upload phase. It shows the progress bar and keeps canCreate
    // false.
    var isUploading by remember { mutableStateOf(false) }
    // While true, canCreate is false and the button shows a spinner. The success path and both
    // failure paths of the create coroutine set it back to false.
    var isCreating by remember { mutableStateOf(false) }
    // Shown under the description field in step 2, and cleared at the start of each create
    // attempt.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // pick an avatar from the gallery
    val pickImageLauncher =
            rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) {
                    // The GetContent contract delivers null when the user backs out of the picker
                    // without choosing anything.
                    uri: Uri? ->
                if (uri != null) {
                    // A cancelled pick leaves any earlier choice in place, and nothing here sets
                    // the avatar back to null.
                    avatarUri = uri
                }
            }

    // search with debounce
    LaunchedEffect(searchQuery) {
        // Leading @ signs are stripped and the rest is lowercased before searching, so "@Anna" and
        // "anna" run the same query. "@@bob" becomes "bob" because trimStart removes every leading
        // @.
        val query = searchQuery.trimStart('@').lowercase()
        // An empty or "@"-only query resets to Idle at once, without the delay, so clearing the
        // field hides old results immediately.
        if (query.isEmpty()) {
            searchState = UserSearchUiState.Idle
            return@LaunchedEffect
        }
        // The effect is keyed on searchQuery, so each keystroke cancels the running block during
        // this delay and starts a new one. The repository is only queried after 300 ms without
        // typing. For example, typing "ann" quickly yields one search for "ann", not three.
        delay(300L)
        // Loading is set only after the debounce, so the spinner does not flicker on every
        // keystroke.
        searchState = UserSearchUiState.Loading
        searchState =
                try {
                    val results = userRepository.searchUsers(query)
                    // A successful search with no matches maps to Empty, so step 1 shows the
                    // not-found text instead of an empty list.
                    if (results.isEmpty()) {
                        UserSearchUiState.Empty
                    } else {
                        UserSearchUiState.Results(results)
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that a search cancelled by a newer keystroke ends silently.
                    // Otherwise it would write an Error state over the newer search.
                    throw e
                } catch (e: Exception) {
                    // Uses the exception's own message when it has one, and falls back to a
                    // generic localized string.
                    UserSearchUiState.Error(
                            e.message ?: context.getString(R.string.chatlist_search_error_generic)
                    )
                }
    }

    // Both steps render inside this one sheet. Switching step only swaps the column content while
    // all state above survives, so going back keeps the selected members, name, description and
    // avatar.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            when (step) {
                1 -> {
                    // -------------------------------------------------------------------------
                    // Step 1: compose the member list
                    // -------------------------------------------------------------------------
                    Text(
                            text = stringResource(R.string.chatlist_new_group_title),
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.padding(bottom = 16.dp)
                    )

                    // selected user chips
                    if (selectedUsers.isNotEmpty()) {
                        // Scrolls horizontally, so many selected members stay on one row instead
                        // of wrapping and pushing the search field down.
                        Row(
                                modifier =
                                        Modifier.fillMaxWidth()
                                                .horizontalScroll(rememberScrollState())
                                                .padding(bottom = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                        ) {
                            // One chip per selected user, in the order they were picked.
                            for (user in selectedUsers) {
                                // Every chip is drawn as selected. Tapping it removes that user by
                                // id, the same removal a tap on the user's result row performs.
                                // The label uses the display name, or the username when the
                                // display name is null or blank.
                                FilterChip(
                                        selected = true,
                                        onClick = {
                                            selectedUsers = selectedUsers.filter { it.id != user.id }
                                        },
                                        label = {
                                            Text(
                                                    text = user.displayName?.takeIf { it.isNotBlank() }
                                                                    ?: user.username
                                            )
                                        },
                                        trailingIcon = {
                                            Icon(imageVector = Icons.Default.Close, contentDescription = null)
                                        }
                                )
                            }
                        }
                    }

                    // search input
                    ElsalorOutlinedTextField(
                            value = searchQuery,
                            onValueChange = { searchQuery = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.chatlist_new_group_search_label)) },
                            placeholder = { Text(stringResource(R.string.chatlist_new_group_search_placeholder)) },
                            singleLine = true
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // search results
                    when (val state = searchState) {
                        is UserSearchUiState.Idle -> {}
                        is UserSearchUiState.Loading -> {
                            Box(
                                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                                    contentAlignment = Alignment.Center
                            ) { CircularProgressIndicator(modifier = Modifier.size(32.dp)) }
                        }
                        is UserSearchUiState.Empty -> {
                            // Empty is separate from Error: the search succeeded but matched
                            // nobody.
                            Text(
                                    text = stringResource(R.string.chatlist_users_not_found),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(vertical = 16.dp)
                            )
                        }
                        is UserSearchUiState.Error -> {
                            // Shows either the exception's message or the generic fallback chosen
                            // in the search effect.
                            Text(
                                    text = state.message,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.error,
                                    modifier = Modifier.padding(vertical = 8.dp)
                            )
                        }
                        is UserSearchUiState.Results ->
                                LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                                    // The list's weight(1f, fill = false) lets it shrink to fit
                                    // its content but never take more than the space left, so the
                                    // Next button stays on screen. Keying rows by id keeps each
                                    // row's identity stable when a new search returns a reordered
                                    // list.
                                    items(items = state.users, key = { it.id }) { user ->
                                        val alreadySelected = selectedUsers.any { it.id == user.id }
                                        // alreadySelected is recomputed from selectedUsers on
                                        // every recomposition, so the ✓ marker and the tap
                                        // behaviour update as soon as the selection changes.
                                        ListItem(
                                                headlineContent = {
                                                    val displayName = user.displayName
                                                    val username = user.username
                                                    Text(
                                                            text = if (displayName.isNullOrBlank()) username
                                                                    else displayName
                                                    )
                                                },
                                                supportingContent = {
                                                    val statusText = if (alreadySelected) " ✓" else ""
                                                    Text(
                                                            text = "@${user.username}$statusText",
                                                            color =
                                                                    MaterialTheme.colorScheme
                                                                            .onSurfaceVariant
                                                    )
                                                },
                                                modifier =
                                                        Modifier.clickable {
                                                            // Tapping a row toggles membership: a selected user
                                                            // is removed by id, and any other user is appended.
                                                            if (alreadySelected) {
                                                                selectedUsers =
                                                                        selectedUsers.filter {
                                                                            it.id != user.id
                                                                        }
                                                            } else {
                                                                // Appending keeps the chips and the member id list
                                                                // in the order users were picked.
                                                                selectedUsers = selectedUsers + user
                                                            }
                                                        }
                                        )
                                    }
                                }
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // "Далее" button
                    Button(
                            onClick = { step = 2 },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = selectedUsers.isNotEmpty()
                    ) {
                        // Combines the localized label with the count; with three users selected
                        // it renders as "<label> · 3". The button stays disabled at zero, so step
                        // 2 is only reached with at least one member.
                        val nextLabel = stringResource(R.string.chatlist_new_group_next)
                        val selectedCount = selectedUsers.size
                        Text(text = "$nextLabel · $selectedCount")
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                }
                else -> {
                    // -------------------------------------------------------------------------
                    // Step 2: name + optional photo + description
                    // -------------------------------------------------------------------------
                    Row(
                            modifier = Modifier.padding(bottom = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                    ) {
                        // Going back to step 1 keeps the name, description and avatar, because all
                        // state is held above the step switch.
                        IconButton(onClick = { step = 1 }) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                        Text(
                                text = stringResource(R.string.chatlist_new_group_name_step_title),
                                style = MaterialTheme.typography.titleLarge
                        )
                    }

                    // avatar picker
                    Box(
                            modifier =
                                    Modifier.size(80.dp)
                                            .clip(CircleShape)
                                            .clickable(
                                                    onClick = { pickImageLauncher.launch("image/*") }
                                            )
                                            .align(Alignment.CenterHorizontally),
                            contentAlignment = Alignment.Center
                    ) {
                        if (avatarUri != null) {
                            AsyncImage(
                                    model = avatarUri,
                                    contentDescription = null,
                                    modifier = Modifier.size(80.dp).clip(CircleShape)
                            )
                        } else {
                            Icon(
                                    imageVector = Icons.Default.AddCircle,
                                    contentDescription = stringResource(R.string.chatlist_new_group_add_photo),
                                    modifier = Modifier.size(48.dp),
                                    tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }

                    // Appears only while the avatar upload runs, and is filled from
                    // uploadProgress.
                    if (isUploading) {
                        LinearProgressIndicator(
                                progress = { uploadProgress },
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // group name (1–64 chars)
                    ElsalorOutlinedTextField(
                            value = groupName,
                            onValueChange = {
                                if (it.length <= 64) {
                                    // An edit that would exceed 64 characters is rejected as a
                                    // whole rather than truncated. Pasting 70 characters into an
                                    // empty field leaves it empty, and the counter below reads,
                                    // for example, "12/64".
                                    groupName = it
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.chatlist_new_group_name_label)) },
                            supportingText = { Text("${groupName.length}/64") },
                            singleLine = true
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // optional description (≤200 chars)
                    ElsalorOutlinedTextField(
                            value = description,
                            onValueChange = {
                                if (it.length <= 200) {
                                    // Same whole-edit rejection as the name field, with a limit of
                                    // 200 characters.
                                    description = it
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.chatlist_new_group_description_label)) },
                            supportingText = { Text("${description.length}/200") },
                            maxLines = 4,
                            minLines = 2
                    )

                    // error display
                    errorMessage?.let { msg ->
                        Text(
                                text = msg,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(top = 4.dp)
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // "Создать" button
                    val canCreate = groupName.isNotBlank() && !isCreating && !isUploading
                    // canCreate requires a non-blank name, so a name of only spaces keeps the
                    // button disabled, and it also requires that no create or upload is running.
                    Button(
                            onClick = {
                                if (selectedUsers.isEmpty()) {
                                    // Resolved through the context because this runs in a click
                                    // callback, not during composition. The message appears in the
                                    // error area above, and no coroutine is launched.
                                    errorMessage = context.getString(R.string.chatlist_new_group_select_member_error)
                                    return@Button
                                }

                                scope.launch {
                                    // Disables the button and swaps its label for a spinner while
                                    // the upload and create run.
                                    isCreating = true
                                    // Clears the message left by a previous failed attempt.
                                    errorMessage = null

                                    // upload the avatar first, if one was chosen
                                    var avatarMediaKey = ""
                                    // The upload runs before creation because onCreateGroup takes
                                    // the media key it returns. Without a photo, the key stays
                                    // empty.
                                    if (avatarUri != null) {
                                        isUploading = true
                                        try {
                                            // The MIME type comes from the content resolver, and
                                            // an empty hint is passed when it reports none.
                                            // Progress updates go straight into uploadProgress.
                                            avatarMediaKey = onUploadAvatar(
                                                avatarUri!!,
                                                context.contentResolver.getType(avatarUri!!) ?: "",
                                                { progress -> uploadProgress = progress }
                                            )
                                        } catch (e: CancellationException) {
                                            // Rethrown so that leaving the sheet stops the flow
                                            // instead of reporting an upload error.
                                            throw e
                                        } catch (e: Exception) {
                                            // A failed upload ends the attempt: no group is
                                            // created, both flags are reset so the button
                                            // re-enables, and the exception text (or an empty
                                            // string) is formatted into the localized error.
                                            errorMessage = context.getString(R.string.chatlist_new_group_avatar_upload_error, e.message ?: "")
                                            isCreating = false
                                            isUploading = false
                                            return@launch
                                        }
                                        // Reached only after a successful upload; the failure path
                                        // already reset this flag before returning.
                                        isUploading = false
                                    }

                                    // create the group
                                    try {
                                        // Receives the name as typed, the selected ids in pick
                                        // order, the description and the media key. The returned
                                        // string is used as the new chat's id.
                                        val chatId = onCreateGroup(
                                            groupName,
                                            selectedUsers.map { user -> user.id },
                                            description,
                                            avatarMediaKey
                                        )
                                        // Reset before handing off, so the button is usable again
                                        // if the sheet is still shown after onChatCreated.
                                        isCreating = false
                                        // The title reported to the caller is the group name that
                                        // was just submitted.
                                        onChatCreated(chatId, groupName)
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        // On failure the form keeps all input and the button
                                        // re-enables. A retry repeats the avatar upload too,
                                        // because the media key is local to this attempt.
                                        errorMessage = context.getString(R.string.chatlist_new_group_create_error, e.message ?: "")
                                        isCreating = false
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = canCreate
                    ) {
                        // The spinner replaces the label for the whole create flow, including the
                        // upload phase.
                        if (isCreating) {
                            CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    strokeWidth = 2.dp
                            )
                        } else {
                            Text(text = stringResource(R.string.chatlist_new_group_create))
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }
}
