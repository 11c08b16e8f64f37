/*
 * Splits URI opening in two: links that entityLink parses are sent back into MainActivity as an
 * ACTION_VIEW intent, and anything else goes to the wrapped default handler.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.ui.platform.UriHandler

import app.elsalor.messenger.app.MainActivity
import app.elsalor.messenger.core.navigation.entityLink

internal class EntityUriHandler(
    private val linkContext: Context,
    private val defaultUriHandler: UriHandler,
) : UriHandler {
    override fun openUri(uri: String) {
        if (entityLink(uri) != null) {
            linkContext.startActivity(
                Intent(linkContext, MainActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse(uri))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            )
        } else {
            defaultUriHandler.openUri(uri)
        }
    }
}
