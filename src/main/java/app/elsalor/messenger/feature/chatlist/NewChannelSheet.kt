package app.elsalor.messenger.feature.chatlist

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
 * Creating a channel in two steps, like [NewGroupSheet]:
 * - Step 1: photo, name, description and the channel's settings (public, self-subscription, comments).
 * - Step 2: optional authors found by a username search, then create.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChannelSheet(
    userRepository: UserRepository,
    onDismiss: () -> Unit,
    onCreateChannel: suspend (
        name: String,
        description: String?,
        isPublic: Boolean,
        allowMembersToSubscribe: Boolean,
        isCommentsEnabled: Boolean,
        avatarUrl: String?,
        authorUsernames: List<String>,
    ) -> String,
    onUploadAvatar: suspend (uri: Uri, contentTypeHint: String, onProgress: (Float) -> Unit) -> String,
    onChatCreated: (chatId: String, title: String) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val step = remember { mutableStateOf(1) }
    val channelName = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val isPublic = remember { mutableStateOf(true) }
    val allowSelfSubscribe = remember { mutableStateOf(true) }
    val commentsEnabled = remember { mutableStateOf(false) }
    val avatarUri = remember { mutableStateOf<Uri?>(null) }
    val isUploadingAvatar = remember { mutableStateOf(false) }
    val avatarUploadProgress = remember { mutableFloatStateOf(0f) }
    val isCreating = remember { mutableStateOf(false) }
    val createError = remember { mutableStateOf<String?>(null) }
    val selectedAuthors = remember { mutableStateOf<List<UserSearchResult>>(emptyList()) }
    val searchQuery = remember { mutableStateOf("") }
    val searchState = remember { mutableStateOf<UserSearchUiState>(UserSearchUiState.Idle) }
    val searchError = stringResource(R.string.chatlist_new_channel_search_error_generic)

    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) avatarUri.value = uri
    }

    // Author search with the same 300 ms debounce as the group sheet.
    LaunchedEffect(searchQuery.value) {
        val query = searchQuery.value.trimStart('@').lowercase()
        if (query.isEmpty()) {
            searchState.value = UserSearchUiState.Idle
            return@LaunchedEffect
        }
        delay(300L)
        searchState.value = UserSearchUiState.Loading
        searchState.value = try {
            val results = userRepository.searchUsers(query)
            if (results.isEmpty()) UserSearchUiState.Empty else UserSearchUiState.Results(results)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            UserSearchUiState.Error(error.message ?: searchError)
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Row(modifier = Modifier.padding(bottom = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                if (step.value == 2) {
                    IconButton(onClick = { step.value = 1 }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.chatlist_new_channel_back),
                        )
                    }
                }
                Text(
                    text = stringResource(
                        if (step.value == 1) R.string.chatlist_new_channel_title else R.string.chatlist_new_channel_authors_title,
                    ),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            if (step.value == 1) {
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .clip(CircleShape)
                        .clickable { pickImageLauncher.launch("image/*") }
                        .align(Alignment.CenterHorizontally),
                    contentAlignment = Alignment.Center,
                ) {
                    val picked = avatarUri.value
                    if (picked != null) {
                        AsyncImage(model = picked, contentDescription = null, modifier = Modifier.size(80.dp).clip(CircleShape))
                    } else {
                        Icon(
                            Icons.Filled.AddCircle,
                            contentDescription = stringResource(R.string.chatlist_new_channel_add_photo),
                            modifier = Modifier.size(48.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                ElsalorOutlinedTextField(
                    value = channelName.value,
                    onValueChange = { channelName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.chatlist_new_channel_name_label)) },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                ElsalorOutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.chatlist_new_channel_description_label)) },
                    minLines = 2,
                    maxLines = 4,
                )
                SettingSwitch(R.string.chatlist_new_channel_public_label, isPublic)
                SettingSwitch(R.string.chatlist_new_channel_allow_subscriptions_label, allowSelfSubscribe)
                SettingSwitch(R.string.chatlist_new_channel_allow_comments_label, commentsEnabled)
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { step.value = 2 },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = channelName.value.isNotBlank(),
                ) {
                    Text(stringResource(R.string.chatlist_new_channel_next))
                }
            } else {
                // Picked authors; tapping one removes it.
                selectedAuthors.value.forEach { author ->
                    InputChip(
                        selected = true,
                        onClick = { selectedAuthors.value = selectedAuthors.value.filter { it.id != author.id } },
                        label = { Text(author.displayName.ifBlank { author.username }) },
                        trailingIcon = {
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = stringResource(R.string.chatlist_new_channel_remove_author),
                            )
                        },
                    )
                }
                ElsalorOutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.chatlist_new_channel_search_authors_label)) },
                    singleLine = true,
                )
                when (val state = searchState.value) {
                    UserSearchUiState.Idle -> Unit
                    UserSearchUiState.Loading -> LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
                    UserSearchUiState.Empty -> Text(
                        stringResource(R.string.chatlist_users_not_found),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 12.dp),
                    )
                    is UserSearchUiState.Error -> Text(
                        state.message,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                    is UserSearchUiState.Results -> {
                        val rows = remember(state.users) { NewChannelSheetAuthorItemContent(state.users, selectedAuthors) }
                        LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                            items(state.users.size, key = { state.users[it].id }) { index -> rows(this, index) }
                        }
                    }
                }
                if (isUploadingAvatar.value) {
                    LinearProgressIndicator(
                        progress = { avatarUploadProgress.floatValue },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    )
                }
                createError.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
                }
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        scope.launch {
                            createNewChannel(
                                onUploadAvatar, onCreateChannel, onChatCreated, context, isCreating, createError,
                                avatarUri, isUploadingAvatar, avatarUploadProgress, channelName, description, isPublic,
                                allowSelfSubscribe, commentsEnabled, selectedAuthors,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isCreating.value && channelName.value.isNotBlank(),
                ) {
                    if (isCreating.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.chatlist_new_channel_create))
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun SettingSwitch(label: Int, state: MutableState<Boolean>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(stringResource(label), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = state.value, onCheckedChange = { state.value = it })
    }
}
