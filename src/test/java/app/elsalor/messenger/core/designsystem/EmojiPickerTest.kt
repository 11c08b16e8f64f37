/*
 * Covers the emoji picker's search over emojiCategories and the recent-picks store. Search trims
 * the query, needs every word to prefix-match a keyword, also matches an emoji typed as itself,
 * and returns nothing for a blank query. The store is read back through a second instance, so
 * picks must persist.
 */
package app.elsalor.messenger.core.designsystem

import androidx.test.core.app.ApplicationProvider
import app.elsalor.messenger.core.designsystem.component.EmojiRecentStore
import app.elsalor.messenger.core.designsystem.component.emojiCategories
import app.elsalor.messenger.core.designsystem.component.searchEmoji
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmojiPickerTest {

    @Test
    fun searchMatchesEveryWordAgainstKeywordPrefixes() {
        val hearts = searchEmoji(emojiCategories, " Hea ").map { it.emoji }
        assertTrue("❤️" in hearts && "💔" in hearts && "😀" !in hearts)
        // Both words must match, so "blue hea" narrows the hearts to the blue one.
        assertEquals(listOf("💙"), searchEmoji(emojiCategories, "blue hea").map { it.emoji })
        assertEquals(listOf("🍕"), searchEmoji(emojiCategories, "🍕").map { it.emoji })
        assertTrue(searchEmoji(emojiCategories, "   ").isEmpty())
    }

    @Test
    fun recentsPutTheLastPickFirstWithoutRepeatsAndKeep32() {
        val store = EmojiRecentStore(ApplicationProvider.getApplicationContext())
        (0 until 40).forEach { store.add("e$it") }
        store.add("e20")
        // Picks e0 to e39 leave the 32 newest, e39 down to e8; picking e20 again moves it to the
        // front without a copy, so the count stays 32 and e8 stays last.
        val recents = EmojiRecentStore(ApplicationProvider.getApplicationContext()).load()
        assertEquals(32, recents.size)
        assertEquals(listOf("e20", "e39", "e38"), recents.take(3))
        assertEquals(1, recents.count { it == "e20" })
        assertEquals("e8", recents.last())
    }
}
