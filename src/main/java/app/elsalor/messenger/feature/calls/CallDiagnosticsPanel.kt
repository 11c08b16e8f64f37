/*
 * Shows a bottom sheet of call-quality diagnostics built from a CallDiagnosticsState and lets the
 * user save the report through the system document picker or share it. CallDiagnosticsPanel
 * renders the newest sample's tracks through DiagnosticTrackCard, which turns each track's
 * nullable metrics into labelled lines with a shared unknown fallback. Saving takes two steps.
 * First, an export helper receives the launcher together with the pending-report and busy-flag
 * state holders. Then the picker callback hands the held report to saveCallDiagnosticsDocument.
 * cacheReport writes a report as a UTF-8 JSON file into a capped cache folder.
 */
package app.elsalor.messenger.feature.calls

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.CallMediaSource
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The panel runs in one of two modes chosen by visible. When it is null, the panel draws its own
 * icon button and tracks the sheet with the local open flag. When it is non-null, the caller
 * decides visibility. Both dismiss paths clear open and then call onDismiss so the caller can
 * update its own flag.
 */
@Composable
fun CallDiagnosticsPanel(
    state: CallDiagnosticsState,
    visible: Boolean? = null,
    onDismiss: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    // Report JSON waiting for the document picker result.
    val pendingExportState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingExport by pendingExportState
    // The busy flag uses plain remember. Unlike the saveable pending report, it starts again as
    // false if the composable is recreated from saved state.
    val exportingState = remember { mutableStateOf(false) }
    var exportInitializing by exportingState
    // These strings are resolved here during composition because the save and share helpers run in
    // coroutines, where the composable stringResource cannot be called.
    val failed = stringResource(R.string.call_diagnostics_export_failed)
    val saved = stringResource(R.string.call_diagnostics_saved)
    val title = stringResource(R.string.call_diagnostics_title)
    // The held report is read and cleared before saving, so a repeated callback cannot save it
    // twice. When no report was held, no save is started.
    val createDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        val report = pendingExport
        pendingExport = null
        if (report != null) {
            scope.launch { saveCallDiagnosticsDocument(uri, context, saved, failed, exportingState, report) }
        }
    }

    if (visible == null) {
        IconButton(onClick = { open = true }, interactionSource = rememberCallInteractionSource()) {
            Icon(
                Icons.Default.SignalCellularAlt,
                title,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // With visible == null this reduces to the local open flag, and an explicit true or false from
    // the caller overrides it.
    if (visible ?: open) {
        CallSheet(onDismiss = {
            open = false
            onDismiss()
        }) {
            // Only the newest sample's details are shown; earlier samples appear only in the
            // history count.
            val latest = state.samples.lastOrNull()
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 650.dp)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                // weight with fill = false lets the list shrink to its content but give up space
                // once the 650 dp cap is reached. This keeps the buttons below on screen while the
                // list scrolls.
                LazyColumn(
                    Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                stringResource(R.string.call_diagnostics_note),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                stringResource(R.string.call_diagnostics_history, state.samples.size),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            latest?.let { Text(it.at, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                    // Only the most recent screen-quality event is shown. Its decision, error and
                    // encoder-check codes are joined with " · " after nulls are dropped. An event
                    // with only an error prints just that code, and one with none prints an empty
                    // line.
                    state.screenQualityEvents.lastOrNull()?.let { adaptation ->
                        item {
                            Text(
                                "${stringResource(R.string.call_diagnostics_adaptation)}: ${adaptation.at}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                listOfNotNull(
                                    adaptation.value.decision?.code,
                                    adaptation.value.error?.code,
                                    adaptation.value.codecSelection?.check?.code,
                                ).joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // isNullOrEmpty covers both a missing sample and a sample without tracks, so
                    // the placeholder shows in either case.
                    if (latest?.tracks.isNullOrEmpty()) {
                        item { Text(stringResource(R.string.call_diagnostics_no_tracks)) }
                    }
                    // Keys must be unique within the list. A null layer turns into the text
                    // "null", so stream 3 with no layer is keyed "3:null". Two tracks sharing
                    // stream and layer would produce the same key.
                    items(latest?.tracks.orEmpty(), key = { "${it.stream}:${it.layer}" }) { track ->
                        DiagnosticTrackCard(track)
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The busy flag is set before the coroutine starts, so both buttons disable on
                    // the next frame and a double tap cannot start two exports. The helpers get
                    // the state holders rather than their values so they can change them.
                    TextButton(
                        onClick = {
                            exportInitializing = true
                            scope.launch {
                                exportCallDiagnostics(createDocument, context, failed, state, pendingExportState, exportingState)
                            }
                        },
                        Modifier.weight(1f),
                        enabled = !exportInitializing && pendingExport == null && state.samples.isNotEmpty(),
                        interactionSource = rememberCallInteractionSource(),
                    ) { Text(stringResource(R.string.call_diagnostics_save)) }
                    TextButton(
                        onClick = {
                            exportInitializing = true
                            scope.launch { shareCallDiagnostics(context, title, failed, state, exportingState) }
                        },
                        Modifier.weight(1f),
                        enabled = !exportInitializing && pendingExport == null && state.samples.isNotEmpty(),
                        interactionSource = rememberCallInteractionSource(),
                    ) { Text(stringResource(R.string.call_diagnostics_share)) }
                }
                TextButton(
                    onClick = {
                        open = false
                        onDismiss()
                    },
                    Modifier.fillMaxWidth(),
                    interactionSource = rememberCallInteractionSource(),
                ) { Text(stringResource(R.string.common_close)) }
            }
        }
    }
}

/**
 * Each track renders as a title of source and direction, then an identity line and an optional
 * status and mute note. A fixed list of label–value metric lines follows, and adaptation details
 * come last when present.
 */
@Composable
internal fun DiagnosticTrackCard(track: CallDiagnosticTrack) {
    val unknown = stringResource(R.string.call_diagnostics_unknown)
    Text(
        "${
            when (track.source) {
                CallMediaSource.Camera -> stringResource(R.string.call_diagnostics_camera)
                CallMediaSource.ScreenVideo -> stringResource(R.string.call_diagnostics_screen)
                CallMediaSource.ScreenAudio -> stringResource(R.string.call_diagnostics_screen_audio)
                CallMediaSource.Microphone -> stringResource(R.string.call_diagnostics_voice)
                CallMediaSource.Unknown -> stringResource(R.string.call_diagnostics_unknown)
            }
        } · ${
            if (track.direction == DiagnosticDirection.Send) {
                stringResource(R.string.call_diagnostics_send)
            } else {
                stringResource(R.string.call_diagnostics_receive)
            }
        }",
        style = MaterialTheme.typography.titleSmall,
    )
    // Participant 0 is labelled as the local user, and any other number as "peer-N". The RTP part
    // is added only when layer is set, so participant 2 on stream 1 with no layer gives "peer-2 ·
    // stream-1".
    Text(
        "${track.participant.takeIf { it == 0 }?.let { stringResource(R.string.call_you) } ?: "peer-${track.participant}"} · stream-${track.stream}${track.layer?.let { " · RTP $it" }.orEmpty()}",
        style = MaterialTheme.typography.bodySmall,
    )
    // A measured track shows no status line. The else branch sends every status not listed to the
    // waiting text.
    if (track.status != DiagnosticStatus.Measured) {
        Text(stringResource(when (track.status) {
            DiagnosticStatus.Error -> R.string.call_diagnostics_collection_error
            DiagnosticStatus.Unsubscribed -> R.string.call_diagnostics_unsubscribed
            DiagnosticStatus.Reconnecting -> R.string.call_diagnostics_reconnecting
            else -> R.string.call_diagnostics_waiting
        }))
    }
    if (track.muted) Text(stringResource(R.string.call_diagnostics_muted), style = MaterialTheme.typography.bodySmall)
    // Every metric line is always printed, using the unknown text for null values. This keeps the
    // card's rows the same whichever stats are missing.
    listOf(
        stringResource(R.string.call_diagnostics_codec) to (track.codec?.code ?: unknown),
        stringResource(R.string.call_diagnostics_size) to (track.width?.let { width ->
            track.height?.let { height -> "${width.toInt()} × ${height.toInt()}" }
        } ?: unknown),
        "FPS" to track.fps.formatNumber(unknown),
        stringResource(R.string.call_diagnostics_bitrate) to track.bitrate?.let { it / 1_000.0 }.formatNumber(unknown, " kbps"),
        stringResource(R.string.call_diagnostics_rtt) to track.rtt.formatNumber(unknown, " ms") +
            track.rttBasis?.let { " (${it.code})" }.orEmpty(),
        "Jitter" to track.jitter.formatNumber(unknown, " ms"),
        stringResource(R.string.call_diagnostics_loss) to track.loss.formatNumber(unknown, "%") + track.lossBasis?.let { " (${it.code})" }.orEmpty(),
        stringResource(R.string.call_diagnostics_bandwidth) to track.availableOutgoingBitrate?.let { it / 1_000.0 }.formatNumber(unknown, " kbps"),
        stringResource(R.string.call_diagnostics_limitation) to stringResource(when (track.limitation) {
            DiagnosticLimitation.None -> R.string.call_diagnostics_limit_none
            DiagnosticLimitation.Cpu -> R.string.call_diagnostics_limit_cpu
            DiagnosticLimitation.Bandwidth -> R.string.call_diagnostics_limit_bandwidth
            DiagnosticLimitation.Other -> R.string.call_diagnostics_limit_other
            // A missing limitation maps to the same unknown text as other absent fields.
            null -> R.string.call_diagnostics_unknown
        }),
        "ICE / TURN" to listOf(
            track.transport?.code ?: unknown,
            track.candidate?.code ?: unknown,
            track.remoteCandidate?.code ?: unknown,
            track.relayProtocol?.code ?: unknown,
        ).joinToString(" / "),
    ).forEach { (label, value) ->
        Text("$label: $value", style = MaterialTheme.typography.bodySmall)
    }
    track.adaptation?.let { adaptation ->
        if (adaptation.mixedScreenAudio == true) {
            Text(stringResource(R.string.call_share_audio_profile_note), style = MaterialTheme.typography.bodySmall)
        }
        Text(
            "${stringResource(R.string.call_diagnostics_adaptation)}: ${adaptation.level ?: unknown} · ${adaptation.decision?.code ?: unknown}${adaptation.error?.let { " · ${it.code}" }.orEmpty()}",
            style = MaterialTheme.typography.bodySmall,
        )
        adaptation.target?.let {
            Text(
                "${stringResource(R.string.call_diagnostics_target)}: ${it.width} × ${it.height} · ${it.fps} FPS",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The "VP8 fallback" suffix is added only when the selection reports a fallback.
        adaptation.codecSelection?.let {
            Text(
                "${stringResource(R.string.call_diagnostics_encoder_check)}: ${it.check.code} · ${it.codec.code}" +
                    if (it.fallback) " · VP8 fallback" else "",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Null returns the fallback without the unit. Other values are rounded to one decimal in the
 * device locale, so 29.97 gives "30.0", or "30,0" in a locale with comma decimals.
 */
private fun Double?.formatNumber(fallback: String, unit: String = ""): String =
    this?.let { "%.1f%s".format(Locale.getDefault(), it, unit) } ?: fallback

/**
 * Stores one report as a new file in a call-diagnostics subfolder of cacheDir and returns that
 * file. Pruning first deletes all but the nine most recently modified files. With twelve files
 * present, the three oldest are deleted and the folder ends with ten.
 */
internal fun cacheReport(cacheDir: File, frozen: CallDiagnosticsState): File {
    val directory = File(cacheDir, "call-diagnostics")
    // mkdirs returns false when the folder already exists, so isDirectory is what passes the check
    // in that case. If neither holds, check throws IllegalStateException and nothing is written.
    check(directory.mkdirs() || directory.isDirectory)
    // Keep only the newest cached reports before adding a new one.
    directory.listFiles()
        ?.sortedByDescending { it.lastModified() }
        ?.drop(9)
        ?.forEach { it.delete() }
    // A random UUID in the name keeps quick successive exports from overwriting each other's
    // files.
    return File(directory, "report-${UUID.randomUUID()}.json").also {
        it.writeText(CallDiagnosticReport.json(frozen), Charsets.UTF_8)
    }
}
