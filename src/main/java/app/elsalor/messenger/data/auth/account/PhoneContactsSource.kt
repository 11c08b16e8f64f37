/*
 * Reads a region's phone contacts into a batch; sourceId may throw IOException.
 */
package app.elsalor.messenger.data.auth.account

import java.io.IOException

interface PhoneContactsSource {
    @get:Throws(IOException::class)
    val sourceId: String
    fun read(region: String): PhoneContactBatch
}
