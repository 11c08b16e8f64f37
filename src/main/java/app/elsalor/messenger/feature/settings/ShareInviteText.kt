/*
 * Suspend handler that opens the system share chooser with the invite string as plain text, run by
 * InviteShareAction through runAddressTask.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import android.content.Intent

// invoked when the user wants to share the invitation text
internal class ShareInviteText(private val context: Context) : suspend () -> Unit {
  override suspend fun invoke() {
    val msg = context.getString(R.string.contacts_invite_text)
    // The chooser is titled with a separate string resource from the shared message.
    context.startActivity(Intent.createChooser(
      Intent(Intent.ACTION_SEND)
      .setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, msg),
      context.getString(R.string.contacts_invite)
    ))
  }
}
