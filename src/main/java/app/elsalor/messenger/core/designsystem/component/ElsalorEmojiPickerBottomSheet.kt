package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.layout.Column
import app.elsalor.messenger.core.designsystem.R
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

/**
 * Bottom sheet for picking one emoji: recently used ones first, then the categories, and a search
 * over the emoji keywords. A picked emoji is remembered as recent and passed to [onEmojiPicked].
 */
@Composable
fun ElsalorEmojiPickerBottomSheet(
    onEmojiPicked: (String) -> Unit,
    onDismiss: () -> Unit,
    title: String = stringResource(R.string.ds_emoji_title),
) {
    val context = LocalContext.current
    val recentStore = remember(context) { EmojiRecentStore(context) }
    var recent by remember { mutableStateOf(recentStore.load()) }
    var query by remember { mutableStateOf("") }
    // Tab 0 is the recent tab; the categories follow in their fixed order.
    var selectedTab by remember { mutableStateOf(if (recent.isEmpty()) 1 else 0) }
    val handleTap: (String) -> Unit = { emoji ->
        recentStore.add(emoji)
        recent = recentStore.load()
        onEmojiPicked(emoji)
    }
    val entries = when {
        query.isNotBlank() -> searchEmoji(query)
        selectedTab == 0 -> recent.map { EmojiEntry(it, "") }
        else -> EMOJI_CATEGORIES[selectedTab - 1].entries
    }
    ElsalorBottomSheet(onDismiss = onDismiss, title = title) {
        Column(Modifier.fillMaxWidth().padding(horizontal = ElsalorSpacing.md)) {
            ElsalorTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = stringResource(R.string.ds_emoji_search_placeholder),
                style = ElsalorTextFieldStyle.Search,
            )
            if (query.isBlank()) {
                ScrollableTabRow(selectedTabIndex = selectedTab, edgePadding = 0.dp) {
                    Tab(
                        selected = selectedTab == 0,
                        onClick = { selectedTab = 0 },
                        text = { Text(stringResource(R.string.ds_emoji_category_frequent)) },
                    )
                    EMOJI_CATEGORIES.forEachIndexed { index, category ->
                        Tab(
                            selected = selectedTab == index + 1,
                            onClick = { selectedTab = index + 1 },
                            text = { Text(category.icon) },
                        )
                    }
                }
            }
            val cell = remember(entries, handleTap) { BottomSheetEmojiItem(entries, handleTap) }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(44.dp),
                modifier = Modifier.fillMaxWidth().height(320.dp),
            ) {
                if (entries.isEmpty()) {
                    item(content = ComposableSingletonsElsalorEmojiPicker.emptyStateItem)
                } else {
                    items(entries.size, key = { entries[it].emoji }) { index -> cell(this, index) }
                }
            }
        }
    }
}

/** Entries whose keywords contain every word of [query], ignoring case; an emoji itself matches too. */
internal fun searchEmoji(query: String): List<EmojiEntry> {
    val words = query.trim().lowercase().split(' ').filter { it.isNotBlank() }
    return EMOJI_CATEGORIES.flatMap { it.entries }
        .filter { entry -> entry.emoji == query.trim() || words.all { it in entry.keywords } }
        .distinctBy { it.emoji }
}

private fun category(id: String, icon: String, vararg entries: Pair<String, String>) =
    EmojiCategory(id, icon, entries.map { (emoji, keywords) -> EmojiEntry(emoji, keywords) })

private val EMOJI_CATEGORIES = listOf(
    category(
        "smileys", "😀",
        "😀" to "grin smile happy", "😂" to "joy laugh tears", "😊" to "blush smile", "😍" to "love heart eyes",
        "😎" to "cool sunglasses", "🤔" to "think", "😴" to "sleep", "😢" to "cry sad", "😡" to "angry mad",
        "🥳" to "party celebrate", "😇" to "angel innocent", "🤓" to "nerd study",
    ),
    category(
        "gestures", "👍",
        "👍" to "thumbs up like yes", "👎" to "thumbs down no", "👏" to "clap applause", "🙏" to "pray thanks please",
        "👋" to "wave hello bye", "💪" to "muscle strong", "✌️" to "victory peace", "🤝" to "handshake deal",
    ),
    category(
        "hearts", "❤️",
        "❤️" to "red heart love", "🧡" to "orange heart", "💛" to "yellow heart", "💚" to "green heart",
        "💙" to "blue heart", "💜" to "purple heart", "🖤" to "black heart", "💔" to "broken heart",
    ),
    category(
        "nature", "🌿",
        "🌿" to "herb plant", "🌸" to "blossom flower", "🌞" to "sun", "🌙" to "moon night", "⭐" to "star favourite",
        "🔥" to "fire hot", "🐱" to "cat pet", "🐶" to "dog pet",
    ),
    category(
        "food", "🍕",
        "🍕" to "pizza food", "🍔" to "burger food", "🍎" to "apple fruit", "☕" to "coffee drink", "🍺" to "beer drink",
        "🍰" to "cake dessert",
    ),
    category(
        "activity", "⚽",
        "⚽" to "football soccer sport", "🎮" to "game play", "🎵" to "music note", "🎉" to "party tada",
        "🏆" to "trophy win", "🎨" to "art paint",
    ),
    category(
        "travel", "✈️",
        "✈️" to "plane travel flight", "🚗" to "car drive", "🏠" to "home house", "🏢" to "office work building",
        "🏖️" to "beach holiday", "🌍" to "world earth globe",
    ),
    category(
        "objects", "💼",
        "💼" to "work briefcase job", "📚" to "books study school", "💡" to "idea bulb", "📌" to "pin",
        "🔔" to "bell notification", "💰" to "money", "📷" to "camera photo", "🗂️" to "folder files",
    ),
    category(
        "flags", "🏳️",
        "🏳️" to "white flag", "🏴" to "black flag", "🏁" to "finish flag", "🚩" to "red flag",
    ),
)
