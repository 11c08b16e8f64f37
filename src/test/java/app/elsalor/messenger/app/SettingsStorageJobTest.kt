/*
 * Checks the storage settings against the app's disk media cache. Two entries are written straight
 * into the cache: a 3000-byte image and a 5000-byte video. The screen must then count 2 files and
 * show images at 38 percent. Clearing the image kind must leave one file, confirmed both on screen
 * and by fresh cache statistics. Picking the 256 MB limit must end up stored in the cache
 * configuration.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.elsalor.messenger.core.mediacache.DataStoreMediaCacheConfigStore
import app.elsalor.messenger.core.mediacache.DiskMediaCache
import app.elsalor.messenger.core.mediacache.MediaKind
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStorageJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun storageShowsUsageClearsOneKindAndKeepsTheLimit() {
        compose.signUp()
        val cache = DiskMediaCache(compose.activity)
        runBlocking {
            cache.clear(null) // what earlier runs in this process left
            // Sizes chosen so the shares are easy to compute: 3000 + 5000 = 8000 bytes in total.
            cache.put("https://media.example/a.jpg", ByteArray(3000).inputStream(), MediaKind.Image, "image/jpeg")
            cache.put("https://media.example/b.mp4", ByteArray(5000).inputStream(), MediaKind.Video, "video/mp4")
        }
        compose.openSettings(R.string.settings_section_storage)
        // The count 2 both selects the plural form and fills in the number, so the expected text
        // matches the app's own wording in any locale.
        compose.waitForText(compose.activity.resources.getQuantityString(R.plurals.cache_files_in_cache, 2, 2))
        val photos = compose.text(R.string.cache_kind_image)
        // 3000 of 8000 is 37.5 percent, shown rounded as 38; the label and the figure are
        // separated by two spaces.
        compose.onNodeWithText("$photos  38%").assertExists() // 3000 of 8000 bytes
        // The clear button is found by a content description made of the clear label, one space
        // and the kind's label.
        compose.onNodeWithContentDescription(compose.text(R.string.cache_clear) + " " + photos).performClick()
        compose.waitForText(compose.activity.resources.getQuantityString(R.plurals.cache_files_in_cache, 1, 1))
        runBlocking {
            val stats = DiskMediaCache(compose.activity).stats()
            // A kind missing from byKind counts as zero files, so the check passes whether the
            // cleared image entry is dropped or kept at zero; the video must still hold exactly
            // one file.
            check(stats.byKind[MediaKind.Image]?.count ?: 0 == 0 && stats.byKind[MediaKind.Video]?.count == 1) { stats.toString() }
        }

        // The 256 MB option may lie below the visible part of the screen, so it is scrolled into
        // view first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(compose.text(R.string.cache_size_256mb)))
        compose.onNodeWithText(compose.text(R.string.cache_size_256mb)).performClick()
        // 256 × 1024 × 1024 = 268,435,456 bytes; a new config store is read on each poll, for up
        // to 15 seconds.
        compose.waitUntil(15_000) { runBlocking { DataStoreMediaCacheConfigStore(compose.activity).current().maxBytes } == 256L * 1024 * 1024 }
    }
}
