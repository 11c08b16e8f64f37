package app.elsalor.messenger.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.elsalor.messenger.core.designsystem.component.ElsalorChatBubble
import app.elsalor.messenger.core.designsystem.component.ElsalorChatListItem
import app.elsalor.messenger.core.designsystem.component.ElsalorChatTopBar
import app.elsalor.messenger.core.designsystem.component.ElsalorMessageComposer
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

// Shared composable lambdas used by the screen previews.
internal object ComposableSingletonsScreenPreviewsKt {
    // One chat list row per preview chat.
    val `lambda$452529208`: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val row = previewChats.get(index)
        ElsalorChatListItem(
            title = row.name,
            preview = row.preview,
            timestamp = row.timestamp,
            onClick = { },
            unreadCount = row.unreadCount,
            online = row.isOnline,
        )
    }

    val `lambda$1482653077`: @Composable () -> Unit = {
        ChatListPreviewContent()
    }

    val `lambda$2132631651`: @Composable () -> Unit = {
        ChatListPreviewContent()
    }

    val `lambda$1888870308`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ElsalorTopBar(
                title = "Сообщения",
            )
            HorizontalDivider()
            // weight(1f) gives the list the height left after the top bar and divider.
            LazyColumn(
                modifier = Modifier.weight(1.0f).fillMaxWidth(),
                contentPadding = PaddingValues(vertical = ElsalorSpacing.xs),
            ) {
                // The count is previewChats.size, so each index handed to the row lambda is within
                // 0 until that size.
                items(previewChats.size, itemContent = `lambda$452529208`)
            }
        }
    }

    val `lambda$62873062`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ElsalorChatTopBar(
                title = "Alice",
                onBack = { },
                online = true,
            )
            HorizontalDivider()
            // Weighted so the composer below stays at the bottom; reverseLayout = false draws
            // messages top-down in list order.
            LazyColumn(
                modifier = Modifier.weight(1.0f).fillMaxWidth(),
                contentPadding = PaddingValues(
                    horizontal = ElsalorSpacing.md,
                    vertical = ElsalorSpacing.xs,
                ),
                reverseLayout = false,
            ) {
                // Same pattern as the chat list, so indices stay within previewMessages.
                items(previewMessages.size, itemContent = `lambda$1614279802`)
            }
            // value never changes because onValueChange ignores input, so typed text is not kept.
            ElsalorMessageComposer(
                value = "",
                onValueChange = { },
                onSend = { },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    val `lambda$759929943`: @Composable () -> Unit = {
        ChatPreviewContent()
    }

    val `lambda$1555128673`: @Composable () -> Unit = {
        ChatPreviewContent()
    }

    // One chat bubble per preview message.
    val `lambda$1614279802`: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val row = previewMessages.get(index)
        ElsalorChatBubble(
            text = row.text,
            style = row.style,
            modifier = Modifier
                .padding(vertical = ElsalorSpacing.xxs),
            timestamp = row.timestamp,
            sender = row.sender,
            status = row.status,
        )
    }
}
