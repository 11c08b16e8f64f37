/*
 * Builds the upper and lower parts of a group or channel profile screen in Compose from a
 * GroupManagementInfo and caller-supplied callbacks. The hero part shows the avatar, name, a
 * caption and a set of outlined action buttons, laid out in a row or a stacked column depending on
 * screen width and font scale. The details part shows a selectable description that collapses to
 * four lines, a button that copies the username, a notifications toggle, a members row and an
 * optional manage entry. Each optional action is rendered only when its callback is non-null, so
 * callers control what is offered by passing null.
 */
package app.elsalor.messenger.feature.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatarSize

/**
 * Renders the centered header; the channel flag chooses both the audience wording and which of
 * call or share may appear.
 */
@Composable
fun GroupProfileHero(info: GroupManagementInfo, channel: Boolean, count: Int?, onCall: (() -> Unit)?, onSearch: (() -> Unit)?, onShare: (() -> Unit)?) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // An empty avatar string is passed as a null image URL instead of an empty one.
        ElsalorAvatar(
            info.name,
            size = ElsalorAvatarSize.XLarge,
            imageUrl = info.avatar.takeIf { it.isNotEmpty() }
        )
        Text(
            info.name,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall
        )
        // Joins the non-null parts with a middle dot; for example, with count 12 in a group the
        // caption is the group plural for 12 followed by the access label, and with a null count
        // it is just the access label.
        ManagementCaption(
            listOfNotNull(
                count?.let {
                    pluralStringResource(if (channel) R.plurals.group_manage_channel_audience else R.plurals.group_manage_group_audience, it, it)
                },
                groupAccessLabel(channel, info.public)
            ).joinToString(" · ")
        )
        // Narrow screens with large fonts stack the actions vertically
        val stacked = LocalConfiguration.current.screenWidthDp <= 360 && LocalDensity.current.fontScale >= 1.3f
        // Both conditions must hold: 360dp width at 1.3 font scale stacks the buttons, while
        // 361dp, or a 1.29 scale, keeps the row.
        if (stacked) Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Call is offered only for groups and share only for channels, while search is offered
            // for both, each only when its callback is non-null.
            if (!channel) onCall?.let { GroupProfileAction(Icons.Default.Phone, stringResource(R.string.chat_action_call), Modifier.fillMaxWidth(), it) }
            if (channel) onShare?.let { GroupProfileAction(Icons.Default.Share, stringResource(R.string.group_manage_share), Modifier.fillMaxWidth(), it) }
            onSearch?.let { GroupProfileAction(Icons.Default.Search, stringResource(R.string.chat_search_placeholder), Modifier.fillMaxWidth(), it) }
        } else Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) splits the row evenly among the buttons that are present, so two buttons
            // each take half the width and one takes all of it.
            if (!channel) onCall?.let { GroupProfileAction(Icons.Default.Phone, stringResource(R.string.chat_action_call), Modifier.weight(1f), it) }
            if (channel) onShare?.let { GroupProfileAction(Icons.Default.Share, stringResource(R.string.group_manage_share), Modifier.weight(1f), it) }
            onSearch?.let { GroupProfileAction(Icons.Default.Search, stringResource(R.string.chat_search_placeholder), Modifier.weight(1f), it) }
        }
    }
}

/**
 * The icon gets a null content description because the text label beside it already names the
 * action.
 */
@Composable
private fun GroupProfileAction(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) = OutlinedButton(onClick, modifier) { Icon(icon, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(label) }

/**
 * Lays out the description card and the settings entries; onToggleMute, onMembers and onManage
 * each gate or disable their own entry when null.
 */
@Composable
fun GroupProfileDetails(info: GroupManagementInfo, muted: Boolean, onToggleMute: (() -> Unit)?, onMembers: (() -> Unit)?, count: Int?, onManage: (() -> Unit)?, owner: Boolean) {
    val context = LocalContext.current
    // Saveable so the expanded state survives recreation, and keyed on the description so new text
    // starts collapsed again.
    var descriptionExpanded by rememberSaveable(info.description) { mutableStateOf(false) }
    // Derived from text layout rather than user input, so plain remember is enough; it is also
    // reset when the description changes.
    var descriptionOverflow by remember(info.description) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        ManagementCard { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ManagementCaption(stringResource(R.string.group_manage_description))
            SelectionContainer {
                // A blank description shows a placeholder instead; collapsed text stops at four
                // lines with an ellipsis, and overflow is measured only while collapsed, so it
                // keeps the four-line result while the text is expanded.
                Text(
                    info.description.takeIf { it.isNotBlank() } ?: stringResource(R.string.group_manage_no_description),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = if (descriptionExpanded) Int.MAX_VALUE else 4,
                    overflow = TextOverflow.Ellipsis,
                    onTextLayout = { if (!descriptionExpanded) descriptionOverflow = it.hasVisualOverflow }
                )
            }
            // Shown when the collapsed text overflows, and always while expanded, so the user can
            // collapse it again.
            if (descriptionOverflow || descriptionExpanded) TextButton(
                onClick = { descriptionExpanded = !descriptionExpanded }
            ) { Text(stringResource(if (descriptionExpanded) R.string.group_manage_less_description else R.string.group_manage_more_description)) }
            // Hidden for a blank username.
            if (info.username.isNotBlank()) TextButton({
                // runCatching covers both the cast of the system service and the clipboard write,
                // so either failure shows the error toast instead of throwing; the copied text
                // carries the @ prefix.
                runCatching{(context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("username","@${info.username}"))}.onSuccess{Toast.makeText(context,R.string.group_manage_copied,Toast.LENGTH_SHORT).show()}.onFailure{Toast.makeText(context,R.string.group_manage_copy_error,Toast.LENGTH_SHORT).show()}
            }) { Text("@${info.username}"); Spacer(Modifier.width(8.dp)); Icon(Icons.Default.ContentCopy, stringResource(R.string.group_manage_copy_username), Modifier.size(16.dp)) }
        }
            // The switch reads as on when the chat is not muted, and is disabled when no toggle
            // callback is given.
            ManagementToggle(Icons.Default.NotificationsNone, stringResource(R.string.group_manage_notifications), !muted, onToggleMute != null, { onToggleMute?.invoke() })
            // A null count is passed through as a null value, so no number is shown.
            if (onMembers != null) ManagementRow(Icons.Default.Group, stringResource(R.string.group_manage_members), count?.toString(), onClick = onMembers)
        }
        // The subtitle states the caller's role, owner or admin, taken from the owner flag.
        if (onManage != null) ManagementCard { ManagementRow(Icons.Default.Settings, stringResource(R.string.group_manage_manage), stringResource(if (owner) R.string.group_manage_owner else R.string.group_manage_admin), onClick = onManage) }
    }
}
