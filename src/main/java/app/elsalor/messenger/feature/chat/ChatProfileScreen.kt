package app.elsalor.messenger.feature.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.ChatPinnedMessage
import app.elsalor.messenger.core.common.model.ChatSharedContent
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatarSize
import app.elsalor.messenger.core.designsystem.component.GalleryMedia
import app.elsalor.messenger.core.designsystem.component.ImageLightbox
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val sharedTimestampFormatter = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")

/** Date and time of a shared item in the device zone. */
internal fun formatSharedTimestamp(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(epochMillis).atZone(zone).format(sharedTimestampFormatter)

@Composable
internal fun LoadingContent(modifier: Modifier = Modifier) {
    Box(modifier.padding(ElsalorSpacing.xl), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
internal fun EmptyContent(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(ElsalorSpacing.xl),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** One shared item: icon, title, time, and its actions at the end. */
@Composable
internal fun SharedRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = ElsalorSpacing.md, vertical = ElsalorSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f).padding(horizontal = ElsalorSpacing.sm)) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        trailing()
    }
}

/** Menu of a shared item: go to its message and, for links, copy the link. */
@Composable
internal fun SharedActions(messageId: String, onGoToMessage: (String) -> Unit, url: String? = null) {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, content = ComposableSingletonsChatProfileScreenKt.sharedItemMoreIcon)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = ComposableSingletonsChatProfileScreenKt.goToMessageText, onClick = { open = false; onGoToMessage(messageId) })
            if (url != null) {
                DropdownMenuItem(
                    text = ComposableSingletonsChatProfileScreenKt.copyLinkText,
                    onClick = {
                        open = false
                        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("link", url))
                    },
                )
            }
        }
    }
}

@Composable
internal fun SharedPinnedRow(message: ChatPinnedMessage, onGoToMessage: (String) -> Unit) {
    SharedRow(
        icon = Icons.Default.PushPin,
        title = "${message.senderName}: ${message.text}",
        subtitle = formatSharedTimestamp(message.timestamp),
        onClick = { onGoToMessage(message.messageId) },
        trailing = { SharedActions(message.messageId, onGoToMessage) },
    )
}

/**
 * Profile of a chat: the person or the group/channel header, notifications, members and
 * management for groups, the disappearing-messages timer, blocking for direct chats, and tabs with
 * the shared media, files, links, voice messages and pinned messages.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatProfileScreen(
    title: String,
    onBack: () -> Unit,
    onLoadSharedContent: suspend () -> ChatSharedContent,
    onGoToMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
    avatarUrl: String? = null,
    subtitle: String? = null,
    isOnline: Boolean = false,
    groupInfo: GroupManagementInfo? = null,
    isChannel: Boolean = false,
    memberCount: Int? = null,
    isOwner: Boolean = false,
    muted: Boolean = false,
    onToggleMute: (() -> Unit)? = null,
    onStartCall: (() -> Unit)? = null,
    onSearch: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onMembers: (() -> Unit)? = null,
    onManage: (() -> Unit)? = null,
    onOpenWallpaper: (() -> Unit)? = null,
    isBlocked: Boolean? = null,
    onSetBlocked: (suspend (Boolean) -> Unit)? = null,
    disappearingSeconds: Int? = null,
    onSetDisappearing: (suspend (Int?) -> Unit)? = null,
    onLeave: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var content by remember { mutableStateOf<ChatProfileSharedContentState>(ChatProfileSharedContentState.Loading) }
    var tab by remember { mutableIntStateOf(0) }
    var menuOpen by remember { mutableStateOf(false) }
    val playingVoice = remember { mutableStateOf<String?>(null) }
    var lightbox by remember { mutableStateOf<Pair<List<GalleryMedia>, Int>?>(null) }
    var ttl by remember(disappearingSeconds) { mutableStateOf(disappearingSeconds) }
    var blocked by remember(isBlocked) { mutableStateOf(isBlocked) }
    var reloadKey by remember { mutableIntStateOf(0) }

    LaunchedEffect(reloadKey) {
        content = ChatProfileSharedContentState.Loading
        content = runCatching { onLoadSharedContent() }
            .fold({ ChatProfileSharedContentState.Content(it) }, { ChatProfileSharedContentState.Error(it.message ?: context.getString(R.string.group_manage_load_error)) })
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsChatProfileScreenKt.backIcon) },
                actions = {
                    if (onOpenWallpaper != null || onManage != null || onLeave != null) {
                        Box {
                            IconButton(onClick = { menuOpen = true }, content = ComposableSingletonsChatProfileScreenKt.moreIcon)
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                onOpenWallpaper?.let { open ->
                                    DropdownMenuItem(text = ComposableSingletonsChatProfileScreenKt.wallpaperMenuText, onClick = { menuOpen = false; open() })
                                }
                                onManage?.let { open ->
                                    DropdownMenuItem(text = ComposableSingletonsChatProfileScreenKt.manageMenuText, onClick = { menuOpen = false; open() })
                                }
                                onLeave?.let { leave ->
                                    DropdownMenuItem(text = { Text(stringResource(if (isChannel) R.string.group_manage_leave_channel else R.string.group_manage_leave_group)) }, onClick = { menuOpen = false; leave() })
                                }
                            }
                        }
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item(key = "header") {
                if (groupInfo != null) {
                    GroupProfileHero(groupInfo, isChannel, memberCount, onStartCall, onSearch, onShare)
                    GroupProfileDetails(groupInfo, muted, onToggleMute, onMembers, memberCount, onManage, isOwner)
                } else {
                    Column(Modifier.fillMaxWidth().padding(ElsalorSpacing.md), horizontalAlignment = Alignment.CenterHorizontally) {
                        ElsalorAvatar(name = title, size = ElsalorAvatarSize.XLarge, isOnline = isOnline, imageUrl = avatarUrl)
                        Text(title, style = MaterialTheme.typography.titleLarge)
                        subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        Row {
                            onStartCall?.let { TextButton(onClick = it) { ComposableSingletonsChatProfileScreenKt.callIcon(); Spacer(Modifier.width(4.dp)); Text(stringResource(R.string.chat_action_call)) } }
                            onSearch?.let { TextButton(onClick = it) { Text(stringResource(R.string.chat_search_placeholder)) } }
                        }
                        onToggleMute?.let { toggle ->
                            ManagementToggle(Icons.Default.Wallpaper, stringResource(R.string.group_manage_notifications), !muted, true) { toggle() }
                        }
                    }
                }
            }
            if (onSetDisappearing != null) {
                item(key = "disappearing") {
                    ManagementCard {
                        ManagementCaption(stringResource(R.string.chat_disappearing_title))
                        Row(Modifier.padding(horizontal = ElsalorSpacing.xs)) {
                            listOf<Int?>(null, 86_400, 7 * 86_400, 30 * 86_400).forEach { preset ->
                                TextButton(onClick = {
                                    val previous = ttl
                                    ttl = preset
                                    scope.launch {
                                        runCatching { ChatProfileScreenDisappearingCardSetter(onSetDisappearing, preset)(this) }
                                            .onFailure { ttl = previous }
                                    }
                                }) {
                                    Text(
                                        text = if (preset == null) stringResource(R.string.chat_disappearing_off) else stringResource(R.string.group_manage_ban_days, preset / 86_400),
                                        color = if (ttl == preset) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            val currentBlocked = blocked
            if (onSetBlocked != null && currentBlocked != null) {
                item(key = "block") {
                    ManagementCard {
                        ManagementRow(Icons.Default.Block, stringResource(if (currentBlocked) R.string.chat_action_unblock else R.string.chat_action_block), null) {
                            scope.launch {
                                runCatching { onSetBlocked(!currentBlocked) }.onSuccess { blocked = !currentBlocked }
                            }
                        }
                    }
                }
            }
            item(key = "tabs") {
                ScrollableTabRow(selectedTabIndex = tab, edgePadding = ElsalorSpacing.md) {
                    ChatProfileTab.entries.forEachIndexed { index, entry ->
                        Tab(selected = tab == index, onClick = { tab = index }, text = { Text(entry.title) })
                    }
                }
            }
            when (val state = content) {
                ChatProfileSharedContentState.Loading -> item(key = "loading", content = ComposableSingletonsChatProfileScreenKt.loadingItem)
                is ChatProfileSharedContentState.Error -> item(key = "error") {
                    Column(Modifier.padding(ElsalorSpacing.md)) {
                        Text(state.message, color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = { reloadKey++ }) { Text(stringResource(R.string.group_manage_retry)) }
                    }
                }
                is ChatProfileSharedContentState.Content -> {
                    val shared = state.content
                    when (ChatProfileTab.entries[tab]) {
                        ChatProfileTab.Media -> if (shared.media.isEmpty()) {
                            item(key = "empty-media", content = ComposableSingletonsChatProfileScreenKt.emptyMediaItem)
                        } else {
                            items(shared.media.size, key = { "media-" + shared.media[it].messageId + shared.media[it].url }) { index ->
                                val media = shared.media[index]
                                SharedRow(
                                    icon = Icons.Default.Image,
                                    title = media.fileName.ifBlank { media.mimeType },
                                    subtitle = formatSharedTimestamp(media.timestamp),
                                    onClick = {
                                        lightbox = shared.media.map { GalleryMedia(it.url, it.isVideo, it.messageId, it.mimeType, it.fileName) } to index
                                    },
                                    trailing = { AttachmentSharedActions(media, onGoToMessage)() },
                                )
                            }
                        }
                        ChatProfileTab.Files -> if (shared.files.isEmpty()) {
                            item(key = "empty-files", content = ComposableSingletonsChatProfileScreenKt.emptyFilesItem)
                        } else {
                            val row = FileSharedItem(shared.files, scope, context, onGoToMessage)
                            items(shared.files.size, key = { "file-" + shared.files[it].messageId + shared.files[it].url }) { index -> row(this, index) }
                        }
                        ChatProfileTab.Links -> if (shared.links.isEmpty()) {
                            item(key = "empty-links", content = ComposableSingletonsChatProfileScreenKt.emptyLinksItem)
                        } else {
                            val row = LinkSharedItem(shared.links, context, onGoToMessage)
                            items(shared.links.size, key = { "link-" + shared.links[it].messageId + shared.links[it].url }) { index -> row(this, index) }
                        }
                        ChatProfileTab.Voice -> if (shared.voice.isEmpty()) {
                            item(key = "empty-voice", content = ComposableSingletonsChatProfileScreenKt.emptyVoiceItem)
                        } else {
                            val row = VoiceSharedItem(shared.voice, playingVoice, onGoToMessage)
                            items(shared.voice.size, key = { "voice-" + shared.voice[it].messageId + shared.voice[it].url }) { index -> row(this, index) }
                        }
                        ChatProfileTab.Pinned -> if (shared.pinned.isEmpty()) {
                            item(key = "empty-pinned", content = ComposableSingletonsChatProfileScreenKt.emptyPinnedItem)
                        } else {
                            val row = PinnedMessageItem(shared.pinned, onGoToMessage)
                            items(shared.pinned.size, key = { "pin-" + shared.pinned[it].messageId }) { index -> row(this, index) }
                        }
                    }
                }
            }
        }
    }
    lightbox?.let { (gallery, index) ->
        ImageLightbox(
            mediaList = gallery,
            initialIndex = index,
            onDismiss = { lightbox = null },
            onDownload = { media -> scope.launch { downloadGalleryMedia(context, media) } },
            onGoToMessage = { media -> lightbox = null; media.messageId?.let(onGoToMessage) },
            onShare = { media -> scope.launch { shareGalleryMedia(context, media) } },
        )
    }
}

// Applies the chosen disappearing-messages preset from a coroutine.
private class ChatProfileScreenDisappearingCardSetter(
    private val onSetDisappearing: suspend (Int?) -> Unit,
    private val preset: Int?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes the preset fixed at construction, null included, on every run.
        onSetDisappearing(preset)
    }
}

// Suspending handler that ignores all of its arguments.
private class ChatProfileScreenLambda : suspend (String, String, String, String, Boolean, Boolean) -> Unit {
    /**
     * Returns Unit without suspending, whatever strings and flags are passed.
     */
    override suspend fun invoke(
        first: String,
        second: String,
        third: String,
        fourth: String,
        firstFlag: Boolean,
        secondFlag: Boolean,
    ) = Unit
}
