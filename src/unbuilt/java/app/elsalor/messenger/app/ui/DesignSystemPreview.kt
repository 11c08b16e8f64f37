/*
 * Renders a scrollable showcase of the app's design-system components inside ElsalorTheme, with a
 * header text above each section. Three remembered state values (two text strings and a tab index)
 * feed the text fields and the bottom navigation bar. Each component reports changes through its
 * callback, and the callback writes back into that state. The resulting recomposition makes the
 * showcase behave interactively instead of showing frozen samples.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.designsystem.component.ElsalorBottomNav
import app.elsalor.messenger.core.designsystem.component.ElsalorNavItem
import app.elsalor.messenger.core.designsystem.component.ElsalorTextField
import app.elsalor.messenger.core.designsystem.component.ElsalorTextFieldStyle
import app.elsalor.messenger.core.designsystem.theme.ElsalorTheme

@Composable
fun ElsalorDesignSystemPreview() {
    // Wrapping the state in remember keeps typed text and the selected tab across recompositions;
    // without it every keystroke would reset the value to the empty string or 0.
    var name by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    // An index of 0 selects the first nav item below, the one with the Home icon.
    var selectedTab by remember { mutableIntStateOf(0) }

    // The single false argument is the only theme input, so every section below is rendered under
    // that one theme setting.
    ElsalorTheme(false) {
        // Headers and components are separate items, so the 24dp spacing also sits between each
        // header and its own section.
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            item { PreviewSectionHeader("Buttons") }
            item { ElsalorPreviewButtons() }
            item { PreviewSectionHeader("Message Bubbles") }
            item { ElsalorPreviewMessageBubble() }
            item { PreviewSectionHeader("Chat List") }
            item { ElsalorPreviewChatListItems() }
            item { PreviewSectionHeader("Text Fields") }
            item {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The field is controlled: what it shows changes only because onValueChange
                    // writes into name and the new value flows back in.
                    ElsalorTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "Enter your name",
                        label = "Имя",
                        style = ElsalorTextFieldStyle.Default,
                    )
                    ElsalorTextField(
                        value = search,
                        onValueChange = { search = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "Search chats",
                        style = ElsalorTextFieldStyle.Search,
                    )
                }
            }
            item { PreviewSectionHeader("Avatars") }
            item { ElsalorPreviewAvatars() }
            item { PreviewSectionHeader("Toasts") }
            item { ElsalorPreviewToasts() }
            item { PreviewSectionHeader("Bottom Navigation") }
            item {
                // Here selected and onSelect work with list positions, so with three items the
                // meaningful range is 0 to 2.
                ElsalorBottomNav(
                    items = listOf(
                        ElsalorNavItem("Сообщения", Icons.Default.Home),
                        ElsalorNavItem("Контакты", Icons.Default.Person),
                        ElsalorNavItem("Настройки", Icons.Default.Settings),
                    ),
                    selected = selectedTab,
                    onSelect = { selectedTab = it },
                )
            }
        }
    }
}

/**
 * Type style and color come from MaterialTheme, so headers follow whatever values the enclosing
 * ElsalorTheme provides.
 */
@Composable
private fun PreviewSectionHeader(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}
