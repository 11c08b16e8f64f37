/*
 * Undoes a chat screen's effect setup on disposal. It first detaches the lifecycle observer, then
 * clears the active-chat notification state for the route's chat.
 */
package app.elsalor.messenger.app.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.feature.push.MessageNotifications

internal class MainShellChatDisposable(
    private val chatLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val applicationContext: Context,
    private val currentRoute: AppRoute,
) : DisposableEffectResult {
    override fun dispose() {
        chatLifecycleOwner.lifecycle.removeObserver(observer)
        // The route must be an AppRoute.Chat, because any other route makes this cast throw.
        MessageNotifications.clearActiveChat(applicationContext, (currentRoute as AppRoute.Chat).chatId)
    }
}
