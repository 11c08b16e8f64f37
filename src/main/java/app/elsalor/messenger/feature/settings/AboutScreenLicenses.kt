/*
 * Reads the native licenses asset as text, and any failure becomes a failed Result.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context

internal fun readNativeLicenses(context: Context): Result<String> = runCatching {
    context.assets.open("native-licenses.txt").bufferedReader().use { it.readText() }
}
