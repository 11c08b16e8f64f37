package app.elsalor.messenger.feature.chat.crop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Tap-handler, который поглощает тапы, чтобы они не проходили к
 * нижележащим слоям.
 */
internal val AttachmentCropTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    // The empty onTap still consumes the tap, so lower layers never receive it.
    detectTapGestures(onTap = {})
}
