/*
 * Click handler that opens a shared link's URL with an ACTION_VIEW intent.
 */
package app.elsalor.messenger.feature.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.elsalor.messenger.core.common.model.ChatSharedLink

internal class OpenLinkAction(
  private val context: Context,
  private val item: ChatSharedLink,
) : () -> Unit {
  override fun invoke() {
    try {
      context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(item.url)),
      )
    } catch (_: ActivityNotFoundException) {
      Toast.makeText(context, R.string.chat_attachment_no_viewer, Toast.LENGTH_SHORT).show()
    }
  }
}
