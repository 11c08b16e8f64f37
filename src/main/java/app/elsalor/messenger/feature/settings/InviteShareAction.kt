package app.elsalor.messenger.feature.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// invoked when the user wants to share the invitation text
internal class InviteShareAction(
  private val context: Context,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // Hands the share step, launched in scope, to task together with the busy and error flags.
    runAddressTask(scope, busy, error, ShareInviteText(context))
  }
}
