/*
 * Builds an emoji bottom sheet from a fixed in-memory table of categories and lets the user pick
 * one emoji, either by category tab or by keyword search. The picker reads the recent emoji once
 * and builds its tab list from them and the table. It then derives the grid entries from the
 * active tab: recents are looked up in the table to get their keywords, a search runs searchEmoji
 * over every category, and a category shows its own entries. Each tap goes first to the recent
 * store and then to the caller. emojiEntries parses the table's text rows, and emojiCategoryLabel
 * maps category ids to tab label strings.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material3.Icon
import androidx.compose.material3.SecondaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elsalor.messenger.core.designsystem.R
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

/**
 * Bottom sheet for picking one emoji: a search field, a tab per category (led by the recently used
 * emoji once there are any) and the grid of the selected tab. A picked emoji is remembered in
 * [EmojiRecentStore] and passed to [onEmojiPicked]; closing is left to the caller.
 */
@Composable
fun ElsalorEmojiPickerBottomSheet(
    onEmojiPicked: (String) -> Unit,
    onDismiss: () -> Unit,
    title: String = stringResource(R.string.ds_emoji_title),
    onOpenStickers: (() -> Unit)? = null,
) {
    // The store is keyed on the context, so recompositions reuse one store and only a new context
    // builds another.
    val context = LocalContext.current
    val recentStore = remember(context) { EmojiRecentStore(context) }
    // Read once per opening, so the tabs do not shift under the finger while picking.
    val recents = remember(recentStore) { recentStore.load() }
    // Query and tab index live only while the sheet stays in composition, so each fresh opening
    // starts unfiltered on the first tab.
    var query by remember { mutableStateOf("") }
    var selectedTabIndex by remember { mutableIntStateOf(0) }
    // The store is updated before the caller hears of the pick, so the emoji is already recorded
    // whatever the caller does next. The recents shown in this sheet stay as they were, since they
    // were read once above. Keying on the store and callback keeps the lambda stable; the
    // remembered grid cell depends on it.
    val handleEmojiTap: (String) -> Unit = remember(recentStore, onEmojiPicked) {
        { emoji ->
            recentStore.add(emoji)
            onEmojiPicked(emoji)
        }
    }
    // Holds a mix of EmojiSpecialTab.Recent and EmojiCategory values. Recent leads only when
    // recents exist, so with three recents there are 10 tabs (Recent plus the 9 categories), and
    // with none there are 9 and index 0 is the smileys category.
    val tabs: List<Any> = remember(recents) {
        buildList {
            if (recents.isNotEmpty()) add(EmojiSpecialTab.Recent)
            addAll(emojiCategories)
        }
    }
    // The list never holds fewer than the 9 categories, so lastIndex is at least 8 and coerceIn
    // cannot throw. An index left over from a longer list, such as 9 after the Recent tab
    // disappears, becomes 8.
    val safeIndex = selectedTabIndex.coerceIn(0, tabs.lastIndex)
    // A non-blank query replaces the tabs with the search results.
    val activeTab: Any = if (query.isBlank()) tabs[safeIndex] else EmojiSpecialTab.Search
    // Keyed on the active tab, query and recents, so typing recomputes only the search. Each
    // recent is matched against the table by a linear scan in emojiEntryFor.
    val entries: List<EmojiEntry> = remember(activeTab, query, recents) {
        when (activeTab) {
            EmojiSpecialTab.Recent -> recents.map { emoji -> emojiEntryFor(emoji) }
            EmojiSpecialTab.Search -> searchEmoji(emojiCategories, query)
            is EmojiCategory -> activeTab.entries
            else -> emptyList()
        }
    }

    // Dismissal goes straight to the caller's onDismiss; picking an emoji does not close the sheet
    // by itself.
    ElsalorBottomSheet(onDismiss = onDismiss, title = title) {
        // The fixed 420dp height keeps the sheet the same size while tabs switch or results
        // shrink. The grid takes whatever space the field and tab row leave, through weight(1f).
        Column(modifier = Modifier.fillMaxWidth().height(420.dp)) {
            // Every edit goes into query. A non-blank query hides the tab row and shows search
            // results. Clearing it returns to the previously selected tab, because
            // selectedTabIndex is kept.
            ElsalorTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.padding(horizontal = ElsalorSpacing.sm, vertical = ElsalorSpacing.xs),
                placeholder = stringResource(R.string.ds_emoji_search_placeholder),
                style = ElsalorTextFieldStyle.Search,
            )
            if (query.isBlank()) {
                // The coerced index drives the indicator, so it always points at an existing tab.
                SecondaryScrollableTabRow(selectedTabIndex = safeIndex, edgePadding = ElsalorSpacing.xs) {
                    tabs.forEachIndexed { index, tab ->
                        Tab(selected = index == safeIndex, onClick = { selectedTabIndex = index }) {
                            // The label depends on whether the tab is Recent or a category.
                            EmojiTabLabel(tab)
                        }
                    }
                    // The composer's picker ends with a tab that switches to the stickers.
                    if (onOpenStickers != null) {
                        // This tab is never marked selected and never changes selectedTabIndex.
                        // Its slot sits after every entry of tabs, so a tap only hands control to
                        // onOpenStickers.
                        Tab(selected = false, onClick = onOpenStickers) {
                            Text(stringResource(R.string.ds_emoji_stickers_tab), modifier = Modifier.padding(ElsalorSpacing.xs))
                        }
                    }
                }
            }
            // The cell is rebuilt only when the entries or the tap handler change. The grid calls
            // it with its item scope and the item's index.
            val cell = remember(entries, handleEmojiTap) { BottomSheetEmojiItem(entries, handleEmojiTap) }
            // Adaptive columns of at least 44dp match EmojiCell's 44dp box. For example, 396dp of
            // usable width holds 9 columns of 44dp each.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 44.dp),
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(ElsalorSpacing.xs),
            ) {
                // Recent and category tabs always have entries, so this case arises when a search
                // matches nothing. The single item spans maxLineSpan, the full row width.
                if (entries.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletonsElsalorEmojiPicker.emptyStateItem)
                } else {
                    items(entries.size) { index -> cell(this, index) }
                }
            }
        }
    }
}

/**
 * Shows the Recent tab as a clock icon and a category as its icon emoji at 20sp. Either way, the
 * localized label goes into the semantics contentDescription; the icon's own description is null
 * so the label is not announced twice. A tab of any other type gets an empty label and draws
 * nothing.
 */
@Composable
private fun EmojiTabLabel(tab: Any) {
    val label = when (tab) {
        EmojiSpecialTab.Recent -> stringResource(R.string.ds_emoji_category_frequent)
        is EmojiCategory -> stringResource(emojiCategoryLabel(tab.id))
        else -> ""
    }
    val modifier = Modifier.padding(ElsalorSpacing.xs).semantics { contentDescription = label }
    when (tab) {
        EmojiSpecialTab.Recent -> Icon(Icons.Filled.AccessTime, contentDescription = null, modifier = modifier)
        is EmojiCategory -> Text(text = tab.icon, fontSize = 20.sp, modifier = modifier)
    }
}

/**
 * Any id not listed, including "flags" itself and any unknown id, falls through to the flags
 * label. A new category therefore needs its own branch here.
 */
private fun emojiCategoryLabel(id: String): Int = when (id) {
    "smileys" -> R.string.ds_emoji_category_smileys
    "gestures" -> R.string.ds_emoji_category_gestures
    "hearts" -> R.string.ds_emoji_category_hearts
    "nature" -> R.string.ds_emoji_category_nature
    "food" -> R.string.ds_emoji_category_food
    "activity" -> R.string.ds_emoji_category_activity
    "travel" -> R.string.ds_emoji_category_travel
    "objects" -> R.string.ds_emoji_category_objects
    else -> R.string.ds_emoji_category_flags
}

/** The table entry of [emoji], so a recent one keeps its keywords; one not in the table gets none. */
private fun emojiEntryFor(emoji: String): EmojiEntry =
    emojiCategories.firstNotNullOfOrNull { category -> category.entries.firstOrNull { it.emoji == emoji } }
        ?: EmojiEntry(emoji, "")

/**
 * Entries whose keywords match every word of [query]: each word must start one of the entry's
 * keywords ("hea" finds "heart"), case-insensitively. An emoji typed as the query matches itself.
 * Each emoji is listed once, in table order. A blank query finds nothing.
 */
internal fun searchEmoji(categories: List<EmojiCategory>, query: String): List<EmojiEntry> {
    // The query is trimmed, lowercased and split on runs of whitespace, and empty pieces are
    // dropped. For example, "  Red  HEART " becomes ["red", "heart"].
    val terms = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (terms.isEmpty()) return emptyList()
    // A lazy sequence walks every category's entries in table order. distinctBy then keeps the
    // first occurrence of each emoji.
    return categories.asSequence()
        .flatMap { it.entries.asSequence() }
        .filter { entry ->
            val words = entry.keywords.lowercase().split(' ')
            // Trace of "red heart": "❤️ red heart love" splits into [red, heart, love], and both
            // terms start a word, so it matches. "💔 broken heart" has no word starting with "red",
            // so it is dropped. The exact-emoji check compares against the trimmed query before
            // lowercasing.
            entry.emoji == query.trim() || terms.all { term -> words.any { it.startsWith(term) } }
        }
        .distinctBy { it.emoji }
        .toList()
}

/** Each row is an emoji, a space, then its space-separated keywords. */
private fun emojiEntries(vararg rows: String): List<EmojiEntry> = rows.map { row ->
    val split = row.indexOf(' ')
    // Each row splits at its first space, so the emoji part must hold no space. Multi-character
    // emoji such as "❤️" or flags stay whole. A row with no space gives an index of -1, and
    // substring throws. Example: "😀 grinning smile happy" gives emoji "😀" and keywords "grinning
    // smile happy".
    EmojiEntry(emoji = row.substring(0, split), keywords = row.substring(split + 1))
}

/**
 * Nine categories in tab order, each with an id, a tab icon emoji and its entries. Each id needs a
 * matching branch in emojiCategoryLabel. This order is both the tab order and the order of search
 * results.
 */
internal val emojiCategories: List<EmojiCategory> = listOf(
    EmojiCategory(
        "smileys", "😀", emojiEntries(
            "😀 grinning smile happy", "😃 smiley happy joy", "😄 smile happy laugh", "😁 grin beaming",
            "😆 laughing happy", "😅 sweat smile relief", "😂 joy tears laugh", "🤣 rofl rolling laugh",
            "🙂 slight smile", "🙃 upside down silly", "😉 wink", "😊 blush smile", "😇 innocent halo angel",
            "🥰 love hearts adore", "😍 heart eyes love", "🤩 star struck wow", "😘 kiss blow",
            "😋 yum delicious tongue", "😛 tongue playful", "😜 wink tongue crazy", "🤪 zany crazy",
            "🤗 hug hugging", "🤔 thinking hmm", "🤐 zipper mouth secret", "😐 neutral meh",
            "😑 expressionless", "😶 no mouth silent", "😏 smirk", "😒 unamused", "🙄 eye roll",
            "😬 grimace awkward", "😌 relieved calm", "😔 pensive sad", "😴 sleeping sleep tired",
            "😷 mask sick", "🤒 thermometer ill fever", "🥵 hot heat", "🥶 cold freezing", "😎 cool sunglasses",
            "🤓 nerd geek", "😕 confused", "😟 worried", "😮 open mouth surprised wow", "😲 astonished shocked",
            "😳 flushed embarrassed", "🥺 pleading puppy eyes", "😢 cry sad tear", "😭 sob crying loud",
            "😱 scream fear", "😤 triumph huff", "😡 angry rage pout", "🤬 cursing swearing angry",
            "😈 devil smiling", "💀 skull dead", "🤡 clown", "👻 ghost boo", "🤖 robot",
        ),
    ),
    EmojiCategory(
        "gestures", "👍", emojiEntries(
            "👍 thumbs up like yes ok", "👎 thumbs down dislike no", "👌 ok perfect", "✌️ victory peace",
            "🤞 fingers crossed luck", "🤟 love you", "🤘 rock horns", "🤙 call me shaka", "👈 point left",
            "👉 point right", "👆 point up", "👇 point down", "☝️ index up", "✋ raised hand stop",
            "🤚 raised back hand", "🖐️ hand fingers splayed", "🖖 vulcan salute", "👋 wave hello bye",
            "👏 clap applause", "🙌 raising hands hooray", "👐 open hands", "🤲 palms up", "🤝 handshake deal",
            "🙏 pray please thanks", "✍️ writing hand", "💪 muscle strong flex", "👊 fist bump punch",
            "✊ raised fist", "🤛 left fist", "🤜 right fist", "👀 eyes look", "🫶 heart hands love",
        ),
    ),
    EmojiCategory(
        "hearts", "❤️", emojiEntries(
            "❤️ red heart love", "🧡 orange heart", "💛 yellow heart", "💚 green heart", "💙 blue heart",
            "💜 purple heart", "🖤 black heart", "🤍 white heart", "🤎 brown heart", "💔 broken heart",
            "❣️ heart exclamation", "💕 two hearts love", "💞 revolving hearts", "💓 beating heart",
            "💗 growing heart", "💖 sparkling heart", "💘 heart arrow cupid", "💝 heart ribbon gift",
            "💟 heart decoration", "💌 love letter", "💋 kiss mark lips",
        ),
    ),
    EmojiCategory(
        "nature", "🐶", emojiEntries(
            "🐶 dog puppy", "🐱 cat kitten", "🐭 mouse", "🐹 hamster", "🐰 rabbit bunny", "🦊 fox",
            "🐻 bear", "🐼 panda", "🐨 koala", "🐯 tiger", "🦁 lion", "🐮 cow", "🐷 pig", "🐸 frog",
            "🐵 monkey", "🐔 chicken", "🐧 penguin", "🐦 bird", "🦆 duck", "🦉 owl", "🐺 wolf",
            "🐴 horse", "🦄 unicorn", "🐝 bee honey", "🦋 butterfly", "🐢 turtle", "🐍 snake", "🐙 octopus",
            "🐬 dolphin", "🐳 whale", "🌲 evergreen tree", "🌵 cactus", "🌸 cherry blossom flower",
            "🌹 rose flower", "🌻 sunflower", "🍁 maple leaf autumn", "🌞 sun face", "🌙 moon night",
            "⭐ star", "🔥 fire hot lit", "🌈 rainbow", "❄️ snowflake snow winter", "⚡ lightning zap",
            "💧 droplet water",
        ),
    ),
    EmojiCategory(
        "food", "🍎", emojiEntries(
            "🍎 red apple fruit", "🍐 pear fruit", "🍊 orange tangerine fruit", "🍋 lemon fruit",
            "🍌 banana fruit", "🍉 watermelon fruit", "🍇 grapes fruit", "🍓 strawberry fruit",
            "🍒 cherries fruit", "🍑 peach fruit", "🥝 kiwi fruit", "🍅 tomato", "🥑 avocado",
            "🥕 carrot", "🌽 corn", "🥔 potato", "🍞 bread", "🧀 cheese", "🥚 egg", "🍳 cooking fried egg",
            "🥞 pancakes", "🥓 bacon", "🍔 burger hamburger", "🍟 fries", "🍕 pizza", "🌭 hot dog",
            "🌮 taco", "🍣 sushi", "🍜 noodles ramen", "🍩 doughnut donut", "🍪 cookie", "🎂 birthday cake",
            "🍰 cake slice", "🍫 chocolate", "🍿 popcorn", "☕ coffee hot drink", "🍵 tea",
            "🍺 beer", "🍷 wine", "🥂 champagne cheers toast",
        ),
    ),
    EmojiCategory(
        "activity", "⚽", emojiEntries(
            "⚽ soccer football ball", "🏀 basketball ball", "🏈 american football", "⚾ baseball",
            "🎾 tennis", "🏐 volleyball", "🏉 rugby", "🎱 billiards pool", "🏓 ping pong table tennis",
            "🏸 badminton", "🏒 hockey", "⛳ golf", "🏹 archery bow", "🎣 fishing", "🥊 boxing glove",
            "🎽 running shirt", "⛸️ ice skate", "🎿 ski", "🏆 trophy win", "🥇 gold medal first",
            "🎮 video game controller", "🎲 dice game", "🧩 puzzle", "🎯 target bullseye dart",
            "🎳 bowling", "🎨 art palette paint", "🎤 microphone sing karaoke", "🎧 headphones music",
            "🎸 guitar music", "🎹 piano keyboard music", "🎉 party popper tada celebrate", "🎁 gift present",
        ),
    ),
    EmojiCategory(
        "travel", "✈️", emojiEntries(
            "🚗 car automobile", "🚕 taxi", "🚌 bus", "🚎 trolleybus", "🏎️ racing car", "🚓 police car",
            "🚑 ambulance", "🚒 fire engine", "🚲 bicycle bike", "🛴 scooter", "🏍️ motorcycle",
            "🚂 locomotive train", "🚆 train", "🚇 metro subway", "✈️ airplane plane flight",
            "🚀 rocket launch", "🚁 helicopter", "⛵ sailboat", "🚢 ship", "⚓ anchor", "🗺️ map world",
            "🧭 compass", "🏔️ mountain snow", "🏖️ beach umbrella", "🏝️ island", "🏠 house home",
            "🏢 office building", "🏥 hospital", "🏫 school", "⛪ church", "🗽 statue liberty",
            "🌉 bridge night", "🎡 ferris wheel", "⛺ tent camping",
        ),
    ),
    EmojiCategory(
        "objects", "💡", emojiEntries(
            "⌚ watch time", "📱 phone mobile", "💻 laptop computer", "⌨️ keyboard", "🖥️ desktop computer",
            "🖨️ printer", "📷 camera photo", "🎥 movie camera film", "📺 television tv", "📻 radio",
            "⏰ alarm clock", "🔋 battery", "🔌 plug electric", "💡 light bulb idea", "🔦 flashlight",
            "💰 money bag", "💳 credit card", "💎 gem diamond", "🔧 wrench tool", "🔨 hammer tool",
            "🔑 key", "🔒 lock locked", "🔓 unlock unlocked", "📦 package box", "✉️ envelope mail letter",
            "📎 paperclip attach", "📌 pushpin pin", "✏️ pencil write", "📚 books read", "📅 calendar date",
            "🗑️ wastebasket trash", "🔔 bell notification", "🎈 balloon", "💊 pill medicine",
        ),
    ),
    EmojiCategory(
        "flags", "🏁", emojiEntries(
            "🏁 chequered flag finish race", "🚩 triangular red flag", "🏳️ white flag", "🏴 black flag",
            "🏳️‍🌈 rainbow flag pride", "🇺🇳 united nations", "🇪🇺 european union eu", "🇺🇸 united states usa",
            "🇬🇧 united kingdom uk britain", "🇩🇪 germany", "🇫🇷 france", "🇮🇹 italy", "🇪🇸 spain",
            "🇵🇹 portugal", "🇳🇱 netherlands", "🇵🇱 poland", "🇺🇦 ukraine", "🇷🇺 russia", "🇰🇿 kazakhstan",
            "🇹🇷 turkey", "🇮🇳 india", "🇨🇳 china", "🇯🇵 japan", "🇰🇷 south korea", "🇧🇷 brazil",
            "🇨🇦 canada", "🇲🇽 mexico", "🇦🇷 argentina", "🇦🇺 australia", "🇿🇦 south africa",
        ),
    ),
)
