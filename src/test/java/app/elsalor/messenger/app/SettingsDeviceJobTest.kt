package app.elsalor.messenger.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.elsalor.messenger.core.mediacache.CacheConfig
import app.elsalor.messenger.core.mediacache.DiskMediaCache
import app.elsalor.messenger.core.mediacache.MediaKind
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsDeviceJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun storageShowsTheCachedKindsAndClearsThem() {
        compose.signUp()
        val cache = DiskMediaCache(compose.activity.applicationContext) { CacheConfig() }
        runBlocking { cache.put("https://m.example/a.jpg", ByteArray(2048) { 1 }.inputStream(), MediaKind.Image, "image/jpeg") }
        compose.openSettings(R.string.settings_section_storage)
        compose.waitForText(compose.text(R.string.cache_kind_image))
        compose.onNodeWithText(compose.text(R.string.cache_clear_with_size, "").substringBefore("("), substring = true).performScrollTo().performClick()
        compose.onNodeWithText(compose.text(R.string.cache_clear_dialog_confirm)).performClick()
        compose.waitUntil(15_000) { runBlocking { cache.stats().totalFiles } == 0 }
        assertEquals(0L, runBlocking { cache.stats().totalBytes })
    }
}
