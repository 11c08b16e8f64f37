/*
 * Fills a DiskMediaCache whose limits come from a lambda, so reassigning the config variable
 * changes the limits of the live cache. Three images pass the per-kind limit, a voice note passes
 * the total limit, then clearing one kind and an age limit of zero are checked.
 */
package app.elsalor.messenger.core.mediacache

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiskMediaCacheTest {
    private fun bytes(size: Int) = ByteArray(size) { 1 }.inputStream()

    @Test
    fun evictsLeastRecentlyUsedPastTheKindAndTotalLimits() = runBlocking {
        var config = CacheConfig(maxBytes = 250, kindMaxBytes = mapOf(MediaKind.Image to 200L))
        // The lambda captures the var, so the new config set below is seen on the next eviction.
        val cache = DiskMediaCache(ApplicationProvider.getApplicationContext()) { config }
        cache.put("https://m.example/a.jpg", bytes(100), MediaKind.Image, "image/jpeg")
        // Short sleeps give each file a distinct time, so the least recently used one is well
        // defined.
        Thread.sleep(5)
        cache.put("https://m.example/b.jpg", bytes(100), MediaKind.Image, "image/jpeg")
        Thread.sleep(5)
        // the third image passes the image limit: the oldest one goes
        cache.put("https://m.example/c.jpg", bytes(100), MediaKind.Image, "image/jpeg")
        // a and b make 200 bytes, exactly the image limit; c brings images to 300, and dropping a
        // brings them back to 200.
        assertNull(cache.getCached("https://m.example/a.jpg"))
        assertNotNull(cache.getCached("https://m.example/b.jpg"))
        Thread.sleep(5)
        // a voice note has no kind limit but passes the total one
        cache.put("https://m.example/v.m4a", bytes(100), MediaKind.Voice, "audio/mp4")
        // Images c (100) and voice v (100) plus b (100) make 300, above the 250 total, so b, the
        // oldest, goes, leaving 200 bytes in 2 files.
        assertNull(cache.getCached("https://m.example/b.jpg"))
        val stats = cache.stats()
        assertEquals(200L, stats.totalBytes)
        assertEquals(2, stats.totalFiles)

        // Clearing by kind removes only the voice note; the image c stays.
        cache.clear(MediaKind.Voice)
        assertNull(cache.getCached("https://m.example/v.m4a"))
        assertNotNull(cache.getCached("https://m.example/c.jpg"))

        // with an age limit of zero days, everything not touched since now expires
        config = CacheConfig(maxAgeDays = 0)
        // The sleep makes c at least a few milliseconds old, so an age limit of zero days finds it
        // expired.
        Thread.sleep(5)
        cache.evictIfOverLimit()
        assertEquals(0, cache.stats().totalFiles)
    }
}
