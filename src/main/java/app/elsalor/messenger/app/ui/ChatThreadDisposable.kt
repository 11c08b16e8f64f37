/*
 * Acts as the Compose disposable-effect result that cancels the given chat thread controller when
 * the effect leaves composition.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.DisposableEffectResult

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class ChatThreadDisposable(private val controller: ChatThreadController) : DisposableEffectResult {
    override fun dispose() = controller.cancel()
}
