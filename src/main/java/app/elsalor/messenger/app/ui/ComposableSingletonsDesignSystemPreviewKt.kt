package app.elsalor.messenger.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatarSize
import app.elsalor.messenger.core.designsystem.component.ElsalorBubbleStyle
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorChatBubble
import app.elsalor.messenger.core.designsystem.component.ElsalorChatListItem
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import app.elsalor.messenger.core.designsystem.component.MessageStatus

// Shared composable lambdas used as list items of the design system preview.
internal object ComposableSingletonsDesignSystemPreviewKt {
    val `lambda$1803893687`: @Composable LazyItemScope.() -> Unit = {
        PreviewSectionHeader("Buttons")
    }

    /**
     * Size is fixed at Medium so the buttons below differ only by variant.
     */
    val `lambda$572242798`: @Composable LazyItemScope.() -> Unit = {
        val size = ElsalorButtonSize.Medium
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // One button per variant.
            for (variant in ElsalorButtonVariant.entries) {
                // Iterates every ElsalorButtonVariant entry, so a new variant appears here with no
                // edit; the enum name doubles as the button label.
                ElsalorButton(
                    text = variant.name,
                    onClick = { },
                    modifier = Modifier.fillMaxWidth(),
                    variant = variant,
                    size = size,
                )
            }
        }
    }

    val `lambda$1857305327`: @Composable LazyItemScope.() -> Unit = {
        PreviewSectionHeader("Avatars")
    }

    val `lambda$-1152599440`: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One avatar per ElsalorAvatarSize; only the Medium one passes online = true.
            ElsalorAvatar(
                name = "Alice Brown",
                size = ElsalorAvatarSize.Small,
            )
            ElsalorAvatar(
                name = "Bob Chen",
                size = ElsalorAvatarSize.Medium,
                online = true,
            )
            ElsalorAvatar(
                name = "Diana Prince",
                size = ElsalorAvatarSize.Large,
            )
        }
    }

    val `lambda$132463089`: @Composable LazyItemScope.() -> Unit = {
        PreviewSectionHeader("Chat Bubbles")
    }

    val `lambda$1417525618`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Outgoing bubbles carry a status; Read and Delivered sit side by side for comparison.
            ElsalorChatBubble(
                text = "Hey, how's it going?",
                style = ElsalorBubbleStyle.Outgoing,
                timestamp = "12:34",
                status = MessageStatus.Read,
            )
            ElsalorChatBubble(
                text = "On my way, see you soon!",
                style = ElsalorBubbleStyle.Outgoing,
                timestamp = "12:35",
                status = MessageStatus.Delivered,
            )
            // Incoming bubbles pass no status; the next one adds a sender name, this one omits it.
            ElsalorChatBubble(
                text = "All good, see you then!",
                style = ElsalorBubbleStyle.Incoming,
                timestamp = "12:36",
            )
            ElsalorChatBubble(
                text = "Looking forward to it!",
                style = ElsalorBubbleStyle.Incoming,
                timestamp = "12:37",
                sender = "Alice",
            )
            // System bubbles take only text and style, with no timestamp, status or sender.
            ElsalorChatBubble(
                text = "Today, 12:00",
                style = ElsalorBubbleStyle.System,
            )
            ElsalorChatBubble(
                text = "Messages are end-to-end encrypted.",
                style = ElsalorBubbleStyle.System,
            )
        }
    }

    val `lambda$-1592379149`: @Composable LazyItemScope.() -> Unit = {
        PreviewSectionHeader("Text Fields")
    }

    val `lambda$977745909`: @Composable LazyItemScope.() -> Unit = {
        PreviewSectionHeader("Chat List Items")
    }

    /**
     * Rows stack flush with no spacing, unlike the 8.dp gaps in the other columns.
     */
    val `lambda$-2032158858`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Unread counts 3, 0 and 124 cover a small count, none, and a three-digit count.
            ElsalorChatListItem(
                title = "Product",
                preview = "Bootstrap sync markers and unread counters.",
                timestamp = "12:34",
                onClick = { },
                unreadCount = 3,
            )
            ElsalorChatListItem(
                title = "Design",
                preview = "Compose conversation screen and media.",
                timestamp = "11:20",
                onClick = { },
                unreadCount = 0,
                online = true,
            )
            // The Cyrillic title exercises non-Latin text, and the timestamp is a day name rather
            // than a clock time.
            ElsalorChatListItem(
                title = "Звонки",
                preview = "Push into WebRTC signaling next.",
                timestamp = "Mon",
                onClick = { },
                unreadCount = 124,
            )
        }
    }

    val `lambda$-452374608`: @Composable LazyItemScope.() -> Unit = {
        PreviewSectionHeader("Top Bar")
    }

    /**
     * The navigation icon property is read when this lambda runs, not when the object initialises,
     * so declaring it further down is fine.
     */
    val `lambda$832687921`: @Composable LazyItemScope.() -> Unit = {
        ElsalorTopBar(
            title = "Elsalor Messenger",
            navigationIcon = `lambda$845482003`,
        )
    }

    // Back button shown as the top bar's navigation icon.
    val `lambda$845482003`: @Composable () -> Unit = {
        IconButton(
            onClick = { },
            content = `lambda$1654938545`,
        )
    }

    /**
     * AutoMirrored flips the arrow in right-to-left layouts; the content description is what
     * accessibility services announce.
     */
    val `lambda$1654938545`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
        )
    }

    val `lambda$2117750450`: @Composable LazyItemScope.() -> Unit = {
        PreviewSectionHeader("Bottom Navigation")
    }
}
