package app.elsalor.messenger.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import app.elsalor.messenger.core.designsystem.theme.ElsalorTheme
import app.elsalor.messenger.feature.settings.LanguagePreferences

class AttachmentCameraActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped here, before any resources are loaded, so strings such as
        // the permission toast use the language from LanguagePreferences.
        super.attachBaseContext(LanguagePreferences.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ElsalorTheme(true) {
                val context = LocalContext.current
                // The initial state comes from the permission already held, so a second launch
                // with permission granted shows the camera without asking again.
                val cameraPermissionGranted = remember {
                    mutableStateOf(context.hasPermission(Manifest.permission.CAMERA))
                }
                val audioPermissionGranted = remember {
                    mutableStateOf(context.hasPermission(Manifest.permission.RECORD_AUDIO))
                }
                val permissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions(),
                ) {
                    // Both flags are re-read from the system rather than taken from the callback
                    // map, so a permission that was not requested this time still keeps its real
                    // state.
                    cameraPermissionGranted.value = context.hasPermission(Manifest.permission.CAMERA)
                    audioPermissionGranted.value = context.hasPermission(Manifest.permission.RECORD_AUDIO)
                    // Only a camera denial closes the screen. Without audio the camera still
                    // opens, with audioPermissionGranted set to false.
                    if (!cameraPermissionGranted.value) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.camera_permission_required),
                            Toast.LENGTH_SHORT,
                        ).show()
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                }
                // This runs once, when the content first enters composition, and asks only for the
                // permissions still missing. When both are held, no dialog appears.
                LaunchedEffect(Unit) {
                    val missingPermissions = buildList {
                        if (!cameraPermissionGranted.value) add(Manifest.permission.CAMERA)
                        if (!audioPermissionGranted.value) add(Manifest.permission.RECORD_AUDIO)
                    }
                    if (missingPermissions.isNotEmpty()) {
                        permissionLauncher.launch(missingPermissions.toTypedArray())
                    }
                }
                if (cameraPermissionGranted.value) {
                    AttachmentCameraScreen(
                        audioPermissionGranted = audioPermissionGranted.value,
                        onCapture = ::finishWithAttachment,
                        onClose = {
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                        },
                    )
                } else {
                    // A plain black box fills the screen until the camera permission is granted.
                    Box(modifier = Modifier.fillMaxSize().background(Color.Black))
                }
            }
        }
    }

    /**
     * The attachment is returned as three string extras with RESULT_OK.
     */
    private fun finishWithAttachment(
        uri: Uri,
        mimeType: String,
        fileName: String,
    ) {
        val intent = Intent()
            .putExtra("app.elsalor.messenger.feature.chat.extra.ATTACHMENT_CAMERA_URI", uri.toString())
            .putExtra("app.elsalor.messenger.feature.chat.extra.ATTACHMENT_CAMERA_MIME_TYPE", mimeType)
            .putExtra("app.elsalor.messenger.feature.chat.extra.ATTACHMENT_CAMERA_FILE_NAME", fileName)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
