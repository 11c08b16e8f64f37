/*
 * Shows, sends, edits and deletes comments under one channel post inside a bottom sheet. The sheet
 * loads the list once per post id and turns it into day separators and rows with
 * commentThreadItems. It holds the list, draft, edit target and pending attachment in state keyed
 * by post.id. Row menus and the send button pass that state to action helpers and to
 * sendChannelComment or sendOrEditComment, which also receive the suspend callbacks. applyResult
 * swaps in a returned list and reports the count to the caller, and resetComposer empties the
 * composer after a send or a cancel.
 */
package app.elsalor.messenger.feature.chat

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.ChannelComment
import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.core.common.model.MessageContentType
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatarSize
import app.elsalor.messenger.core.designsystem.component.ElsalorBottomSheet
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import app.elsalor.messenger.feature.chat.model.ChatMessage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** The media type a comment attachment is sent with: its MIME type, or "round-video" for a video note. */
internal fun AttachmentSelection.toChannelCommentMediaType(): String =
    if (isRoundVideo) "round-video" else mimeType

/** Where a comment's file can be downloaded from; stickers and text-only comments have none. */
internal fun downloadableAttachmentSource(comment: ChannelComment): String? =
    comment.mediaUrl?.takeIf { it.isNotBlank() && comment.contentType != MessageContentType.Sticker }

/** MIME type to save a comment's file under; a video note is saved as MP4. */
internal fun downloadMimeType(comment: ChannelComment): String? = when (comment.mediaType) {
    // Any other type without a slash gives null: "image" yields null, while "image/png" is kept.
    null -> null
    "round-video" -> "video/mp4"
    else -> comment.mediaType.takeIf { '/' in it }
}

/** Puts a fresh comment list in place and reports the post's new comment count. */
internal fun applyResult(
    onCommentCountChanged: (String, Int) -> Unit,
    post: ChatMessage,
    comments: MutableState<List<ChannelComment>>,
    result: ChannelCommentsResult,
) {
    // The list is replaced wholesale, not merged. The reported count comes from
    // result.commentCount, not from the size of the list.
    comments.value = result.comments
    onCommentCountChanged(post.id, result.commentCount)
}

/** Clears the composer after a send or an edit. */
internal fun resetComposer(
    draft: MutableState<String>,
    editingComment: MutableState<ChannelComment?>,
    pendingAttachment: MutableState<AttachmentSelection?>,
    isUploadingAttachment: MutableState<Boolean>,
    uploadProgress: MutableFloatState,
) {
    // Clearing editingComment leaves edit mode, which brings back the attach button. The upload
    // bar hides and its progress returns to 0.
    draft.value = ""
    editingComment.value = null
    pendingAttachment.value = null
    isUploadingAttachment.value = false
    uploadProgress.floatValue = 0f
}

/**
 * Full month name, formatted with the default locale's month names.
 */
private val commentDayFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy")
private val commentTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * createdAt must parse as an ISO-8601 instant. Anything else gives null, so the row shows no time
 * and gets no separator.
 */
private fun ChannelComment.localDateTime() =
    runCatching { Instant.parse(createdAt).atZone(ZoneId.systemDefault()) }.getOrNull()

/** Comments in order with a day separator before the first comment of each local day. */
internal fun commentThreadItems(comments: List<ChannelComment>): List<CommentThreadItem> {
    // day remembers the last local date seen, so a separator appears whenever the date changes,
    // not only the first time. Input whose days run A, B, A yields three separators.
    val out = mutableListOf<CommentThreadItem>()
    var day: LocalDate? = null
    comments.forEach { comment ->
        val date = comment.localDateTime()?.toLocalDate()
        // A comment with no readable date gets no separator and leaves day unchanged, so the next
        // dated comment compares against the date before it.
        if (date != null && date != day) {
            out += CommentThreadItem.DaySeparator(date.format(commentDayFormatter))
            day = date
        }
        out += CommentThreadItem.Entry(comment)
    }
    return out
}

@Composable
internal fun CommentDaySeparator(label: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = ElsalorSpacing.xs), contentAlignment = Alignment.Center) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The overflow button appears only when at least one action is allowed. The menu order is edit,
 * download, block, delete, and each item closes the menu before running its action.
 */
@Composable
internal fun ChannelCommentRow(
    comment: ChannelComment,
    canEdit: Boolean,
    canDownload: Boolean,
    canDelete: Boolean,
    canBanAuthor: Boolean,
    onEditComment: () -> Unit,
    onDownloadComment: () -> Unit,
    onDeleteComment: () -> Unit,
    onOpenCommentAuthorBan: () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(horizontal = ElsalorSpacing.md, vertical = ElsalorSpacing.xs), verticalAlignment = Alignment.Top) {
        ElsalorAvatar(name = comment.senderName, size = ElsalorAvatarSize.Small, imageUrl = comment.senderAvatarUrl)
        Column(Modifier.weight(1f).padding(start = ElsalorSpacing.xs)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets a long name shrink, so the time next to it stays visible.
                Text(comment.senderName, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f, fill = false))
                // The leading space separates the time from the name. An unreadable timestamp
                // leaves the time empty, and " ✎" is added for edited comments.
                Text(
                    text = " " + (comment.localDateTime()?.format(commentTimeFormatter) ?: "") + if (comment.isEdited) " ✎" else "",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Text, file name and sticker emoji are each shown on their own when present, so one
            // comment can show more than one of them.
            comment.text?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            comment.mediaName?.let { Text("📎 $it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
            comment.sticker?.emoji?.let { Text(it, style = MaterialTheme.typography.headlineMedium) }
        }
        if (canEdit || canDownload || canDelete || canBanAuthor) {
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, stringResource(R.string.chat_action_more)) }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    if (canEdit) DropdownMenuItem(text = { Text(stringResource(R.string.chat_action_edit)) }, onClick = { menu = false; onEditComment() })
                    if (canDownload) DropdownMenuItem(text = { Text(stringResource(R.string.chat_action_download)) }, onClick = { menu = false; onDownloadComment() })
                    if (canBanAuthor) DropdownMenuItem(text = { Text(stringResource(R.string.chat_action_block)) }, onClick = { menu = false; onOpenCommentAuthorBan() })
                    if (canDelete) DropdownMenuItem(text = { Text(stringResource(R.string.chat_action_delete)) }, onClick = { menu = false; onDeleteComment() })
                }
            }
        }
    }
}

/**
 * Comments under one channel post: the list by day, and a composer that sends text or one
 * attachment, or edits the user's own comment. Managers may delete any comment and block its author.
 */
@Composable
fun ChannelCommentsSheet(
    post: ChatMessage,
    canManage: Boolean,
    onDismiss: () -> Unit,
    onGetComments: suspend (postId: String) -> ChannelCommentsResult,
    onSendComment: suspend (postId: String, text: String?, mediaReference: String?, mediaType: String?, originalFileName: String?) -> ChannelCommentsResult,
    onDeleteComment: suspend (postId: String, commentId: String) -> ChannelCommentsResult,
    uploadAttachment: suspend (Uri, String, (Float) -> Unit) -> String,
    onCommentCountChanged: (postId: String, count: Int) -> Unit,
    onEditComment: (suspend (postId: String, commentId: String, text: String) -> ChannelCommentsResult)? = null,
    onOpenCommentAuthorBan: ((ChannelComment) -> Unit)? = null,
    canComment: Boolean = true,
) {
    // The states keyed by post.id start fresh when the sheet switches to another post. isSending,
    // upload progress, errorText and the picker flag are not keyed and carry over.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val comments = remember(post.id) { mutableStateOf(emptyList<ChannelComment>()) }
    val draft = remember(post.id) { mutableStateOf("") }
    val editingComment = remember(post.id) { mutableStateOf<ChannelComment?>(null) }
    val pendingAttachment = remember(post.id) { mutableStateOf<AttachmentSelection?>(null) }
    val isSending = remember { mutableStateOf(false) }
    val isUploadingAttachment = remember { mutableStateOf(false) }
    val uploadProgress = remember { mutableFloatStateOf(0f) }
    val errorText = remember { mutableStateOf<String?>(null) }
    var loading by remember(post.id) { mutableStateOf(true) }
    var showPicker by remember { mutableStateOf(false) }

    // Loads once per post id. loading drops to false after success or failure, but not after
    // cancellation.
    LaunchedEffect(post.id) {
        runCatching { onGetComments(post.id) }
            .onSuccess { applyResult(onCommentCountChanged, post, comments, it) }
            .onFailure {
                // runCatching also catches CancellationException. Rethrowing it lets the effect
                // stop when post.id changes or the sheet leaves composition.
                if (it is CancellationException) throw it
                // Falls back to a generic load error when the exception has no message.
                errorText.value = it.message ?: context.getString(R.string.group_manage_load_error)
            }
        loading = false
    }

    ElsalorBottomSheet(onDismiss = onDismiss, title = stringResource(R.string.chat_action_comment)) {
        Text(
            post.previewText(),
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = ElsalorSpacing.md),
        )
        // The list area stays between 120dp and 420dp tall, whether it shows the spinner, a short
        // list or a long one.
        Box(Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 420.dp)) {
            if (loading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                LazyColumn(Modifier.fillMaxWidth()) {
                    // Items are rebuilt from comments.value on each recomposition. item.key must
                    // be unique across separators and entries, since LazyColumn rejects
                    // duplicates.
                    items(commentThreadItems(comments.value), key = { it.key }) { item ->
                        when (item) {
                            is CommentThreadItem.DaySeparator -> CommentDaySeparator(item.label)
                            is CommentThreadItem.Entry -> {
                                val comment = item.comment
                                // Edit is limited to the user's own non-sticker comments, and only
                                // when onEditComment is given. Delete covers own comments, or any
                                // comment when canManage. Block needs canManage, another user's
                                // comment and a callback.
                                ChannelCommentRow(
                                    comment = comment,
                                    canEdit = comment.isMine && comment.contentType != MessageContentType.Sticker && onEditComment != null,
                                    canDownload = downloadableAttachmentSource(comment) != null,
                                    canDelete = canManage || comment.isMine,
                                    canBanAuthor = canManage && !comment.isMine && onOpenCommentAuthorBan != null,
                                    onEditComment = EditCommentAction(item, editingComment, draft, pendingAttachment),
                                    onDownloadComment = DownloadCommentAttachmentAction(item, scope, context),
                                    onDeleteComment = DeleteCommentAction(scope, onDeleteComment, post, item, onCommentCountChanged, comments, errorText),
                                    onOpenCommentAuthorBan = OpenCommentAuthorBanAction(onOpenCommentAuthorBan, item),
                                )
                            }
                        }
                    }
                }
            }
        }
        errorText.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = ElsalorSpacing.md)) }
        // The bar shows only during an upload and reads its progress lazily through the lambda.
        if (isUploadingAttachment.value) LinearProgressIndicator(progress = { uploadProgress.floatValue }, modifier = Modifier.fillMaxWidth())
        if (canComment) {
            val editing = editingComment.value
            val attachment = pendingAttachment.value
            // While editing, the banner shows the editing title even if an attachment is pending.
            // Its close button resets the whole composer.
            if (editing != null || attachment != null) {
                Row(Modifier.padding(horizontal = ElsalorSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if (editing != null) stringResource(R.string.chat_editing_title) else attachment?.fileName.orEmpty(),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = { resetComposer(draft, editingComment, pendingAttachment, isUploadingAttachment, uploadProgress) }) {
                        Icon(Icons.Default.Close, stringResource(R.string.chat_action_cancel))
                    }
                }
            }
            Surface(tonalElevation = 2.dp) {
                Row(Modifier.fillMaxWidth().padding(ElsalorSpacing.xs), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The attach button is hidden during an edit, so an edit can only change text.
                    if (editing == null) {
                        IconButton(onClick = { showPicker = true }, enabled = !isSending.value) { Icon(Icons.Default.AttachFile, null) }
                    }
                    TextField(
                        value = draft.value,
                        onValueChange = { draft.value = it },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(20.dp),
                        placeholder = { Text(stringResource(R.string.chat_action_comment)) },
                        maxLines = 4,
                    )
                    // Enabled only with no send in flight and either non-blank text or a pending
                    // attachment. Inside the coroutine, a pending attachment goes to
                    // sendChannelComment with the trimmed draft. Otherwise sendOrEditComment
                    // receives the edit target, onEditComment and onSendComment.
                    IconButton(
                        enabled = !isSending.value && (draft.value.isNotBlank() || attachment != null),
                        onClick = {
                            scope.launch {
                                val selected = pendingAttachment.value
                                if (selected != null) {
                                    sendChannelComment(
                                        isSending, isUploadingAttachment, uploadProgress, errorText, uploadAttachment, selected,
                                        onSendComment, post, draft.value.trim(), onGetComments, onCommentCountChanged,
                                        comments, draft, editingComment, pendingAttachment,
                                    )
                                } else {
                                    sendOrEditComment(
                                        editingComment.value, onEditComment, draft.value.trim(), isSending, errorText, post,
                                        onGetComments, onCommentCountChanged, comments, draft, editingComment, pendingAttachment,
                                        isUploadingAttachment, uploadProgress, onSendComment,
                                    )
                                }
                            }
                        },
                    ) { Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.attachment_send)) }
                }
            }
        }
    }
    // Only the first picked item is kept. An empty pick clears any pending attachment.
    if (showPicker) {
        AttachmentPickerSheet(
            onDismiss = { showPicker = false },
            onAttachmentsPicked = { picked -> showPicker = false; pendingAttachment.value = picked.firstOrNull() },
        )
    }
}
