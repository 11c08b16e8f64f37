/*
 * Undoes the chat screen's setup when a Compose DisposableEffect is disposed. It removes the
 * lifecycle observer from the owner and clears the chat's entry in MessageNotifications.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.feature.push.MessageNotifications

/** Detach chat lifecycle observers and active-chat notification suppression. */
internal class ChatLifecycleDisposable(
    private val chatLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val applicationContext: Context?,
    private val currentRoute: AppRoute,
) : DisposableEffectResult {
    override fun dispose() {
        chatLifecycleOwner.lifecycle.removeObserver(observer)
        // Requires currentRoute to be AppRoute.Chat and applicationContext to be non-null;
        // otherwise dispose throws before clearing.
        MessageNotifications.clearActiveChat(applicationContext!!, (currentRoute as AppRoute.Chat).chatId)
    }
}
