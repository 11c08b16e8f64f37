package app.elsalor.messenger.feature.calls

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.core.common.model.CallMediaSource
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The call's diagnostics panel shares its report through the app's FileProvider and exports
 * it to a document. The panel opens from an active call's controls; with no WebRTC media here no call becomes
 * active, so the panel is shown with one sample as the media statistics would give it.
 */
@RunWith(RobolectricTestRunner::class)
class CallDiagnosticsJobTest {
    // Effects run on a standard test dispatcher, resumed on the main thread as on a device (where the toasts go).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun diagnosticsReportIsSharedAndSavedToADocument() {
        val track = CallDiagnosticTrack(1, 0, null, DiagnosticDirection.Send, CallMediaSource.Microphone, false, null, DiagnosticStatus.Measured, bitrate = 24_000.0)
        val state = CallDiagnosticsState(active = true, samples = listOf(CallDiagnosticSnapshot("2026-12-16T10:00:00Z", 1_000, listOf(track))))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CallDiagnosticsPanel(state, visible = true) }
        val text = { id: Int -> activity.getString(id) }
        fun samplesOf(json: String) = JSONObject(json).getJSONArray("samples")

        // Share: a chooser gets the report as a content URI the other app can read.
        compose.onNodeWithText(text(R.string.call_diagnostics_share)).performClick()
        compose.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${activity.packageName}.fileprovider", uri.authority)
        val shared = activity.contentResolver.openInputStream(uri)!!.bufferedReader().readText()

        // Save: the document picker's result receives the report.
        while (shadowOf(activity).nextStartedActivityForResult != null) Unit
        compose.onNodeWithText(text(R.string.call_diagnostics_save)).performClick()
        compose.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val document = File(activity.filesDir, "saved.json")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
        compose.waitUntil(10_000) { document.length() > 0 }
        val saved = document.readText()
        assertEquals(samplesOf(shared).toString(), samplesOf(saved).toString())
        assertEquals(24_000.0, samplesOf(saved).getJSONObject(0).getJSONArray("tracks").getJSONObject(0).getDouble("bitrate"), 0.0)
    }
}
