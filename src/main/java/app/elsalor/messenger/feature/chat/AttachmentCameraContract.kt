/*
 * Builds an explicit Intent that names a camera activity by class name within the calling app's
 * own package. The three public extra keys label the URI, MIME type and file name exchanged with
 * that activity.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context
import android.content.Intent

object AttachmentCameraContract {
    const val EXTRA_URI: String = "app.elsalor.messenger.feature.chat.extra.ATTACHMENT_CAMERA_URI"
    const val EXTRA_MIME_TYPE: String = "app.elsalor.messenger.feature.chat.extra.ATTACHMENT_CAMERA_MIME_TYPE"
    const val EXTRA_FILE_NAME: String = "app.elsalor.messenger.feature.chat.extra.ATTACHMENT_CAMERA_FILE_NAME"

    private const val ACTIVITY_CLASS_NAME = "app.elsalor.messenger.app.AttachmentCameraActivity"

    fun createIntent(context: Context): Intent {
        // The target is given as a string, so a renamed or missing activity class shows up only
        // when the intent is launched.
        return Intent().setClassName(context.packageName, ACTIVITY_CLASS_NAME)
    }
}
