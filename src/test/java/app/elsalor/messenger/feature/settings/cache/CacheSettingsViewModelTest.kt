/*
 * Robolectric test of the cache settings view model against a real disk media cache and its
 * DataStore config store. It stores three 100-byte images. Then it changes the size limit,
 * low-space auto clean and age limit through the view model. After each change it polls until a
 * settled Content state shows the new config. The cache reads its config through the same store
 * the view model writes, so a limit set in the view model reaches the cache.
 */
package app.elsalor.messenger.feature.settings.cache

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.elsalor.messenger.core.mediacache.DataStoreMediaCacheConfigStore
import app.elsalor.messenger.core.mediacache.DiskMediaCache
import app.elsalor.messenger.core.mediacache.MediaKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CacheSettingsViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Polls up to 500 times, draining the main looper on each pass. It returns the first Content
     * state that is not busy and passes the check, or sleeps 10 ms. After about five seconds it
     * fails with the last state.
     */
    private fun CacheSettingsViewModel.awaitContent(check: (CacheSettingsUiState.Content) -> Boolean): CacheSettingsUiState.Content {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            (uiState.value as? CacheSettingsUiState.Content)?.takeIf { !it.busy && check(it) }?.let { return it }
            Thread.sleep(10)
        }
        error("state never matched: ${uiState.value}")
    }

    @Test
    fun loweringTheSizeLimitStoresItAndEvictsTheOldestMedia() {
        val store = DataStoreMediaCacheConfigStore(context)
        val cache = DiskMediaCache(context, store::current)
        runBlocking {
            listOf("a", "b", "c").forEach { name ->
                cache.put("https://m.example/$name.jpg", ByteArray(100) { 1 }.inputStream(), MediaKind.Image, "image/jpeg")
                // The short pause gives each file a later time than the one before, so the first
                // image is the oldest.
                Thread.sleep(5)
            }
        }
        val viewModel = CacheSettingsViewModel(cache, store, context.resources)
        assertEquals(300L, viewModel.awaitContent { it.stats.totalFiles == 3 }.stats.totalBytes)

        viewModel.setMaxBytes(250L)
        // 250 bytes cannot hold 300. Dropping the oldest 100-byte file leaves 200, so the first
        // image is expected to be gone.
        val limited = viewModel.awaitContent { it.config.maxBytes == 250L }
        assertEquals(200L, limited.stats.totalBytes)
        runBlocking { assertEquals(null, cache.getCached("https://m.example/a.jpg")) }

        viewModel.setAutoCleanOnLowSpace(false)
        assertFalse(viewModel.awaitContent { !it.config.autoCleanOnLowSpace }.config.autoCleanOnLowSpace)
        viewModel.setMaxAgeDays(null)
        assertEquals(null, viewModel.awaitContent { it.config.maxAgeDays == null }.config.maxAgeDays)
    }
}
