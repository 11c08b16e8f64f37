/*
 * Periodically samples WebRTC stats for every published track of the local and remote participants
 * and keeps a rolling history of diagnostic snapshots in a state flow. start launches one polling
 * loop that, about every two seconds, fetches per-track reports in parallel, then feeds them under
 * a lock into a CallDiagnosticsProcessor bracketed by beginSample and endSample. A generation
 * counter ties each loop to the start call that created it, so stop, or a later start after stop,
 * makes an older loop drop its results. Screen quality and adaptation events are recorded beside
 * the samples, under the same lock.
 */
package app.elsalor.messenger.feature.calls

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import livekit.org.webrtc.RTCStatsReport

internal class CallDiagnosticsCollector<T>(
    private val scope: CoroutineScope,
    private val media: () -> CallMediaState<T>,
    private val stats: suspend (T) -> RTCStatsReport?,
    private val clock: () -> Long = System::currentTimeMillis,
    private val monotonicClock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val onSample: suspend (List<CallDiagnosticTrack>) -> Unit = {},
) {
    // Shared across samples and the record calls, so every access is made while holding lock.
    private val processor = CallDiagnosticsProcessor()
    private val mutable = MutableStateFlow(CallDiagnosticsState())
    val state: StateFlow<CallDiagnosticsState> = mutable.asStateFlow()
    private val lock = Any()
    private var job: Job? = null

    // Volatile because the polling loop reads it outside the lock. Each start assigns a new value,
    // and each stop increments it, which invalidates any loop still running.
    @Volatile private var generation = 0
    // Monotonic baseline for each snapshot's elapsedMs, reset on every start.
    private var startedAt = 0L

    // Does nothing while a loop is still active, so repeated calls never run two loops. Otherwise
    // it resets the processor and the history, and publishes an active but empty state before the
    // first sample.
    fun start() {
        synchronized(lock) {
            if (job?.isActive == true) {
                return
            }
            processor.clear()
            startedAt = monotonicClock()
            mutable.value = CallDiagnosticsState(active = true)
            val epoch = generation + 1
            generation = epoch
            job =
                scope.launch {
                    // The epoch check lets a loop exit after stop even if cancellation has not yet
                    // reached it.
                    while (isActive && epoch == generation) {
                        val sampleStartedAt = monotonicClock()
                        val tracks = mutableListOf<CallDiagnosticTrack>()
                        // A single media snapshot is taken for the whole fetch phase, so the
                        // publication list stays fixed while the stats requests are in flight.
                        val sampleMedia = media()
                        val participants =
                            listOfNotNull(sampleMedia.local) + sampleMedia.remote.values
                        val publications =
                            participants.flatMap { participant ->
                                participant.publications.values.map { participant to it }
                            }
                        val sampled =
                            supervisorScope {
                                publications.map { (_, publication) ->
                                    async {
                                        var report: RTCStatsReport? = null
                                        // Reconnecting takes precedence over Unsubscribed. Only a
                                        // null or true subscription state falls through to
                                        // Unavailable, which is the only case that fetches stats.
                                        var diagnosticStatus =
                                            if (sampleMedia.isReconnecting) {
                                                DiagnosticStatus.Reconnecting
                                            } else if (publication.state.isSubscribed == false) {
                                                DiagnosticStatus.Unsubscribed
                                            } else {
                                                DiagnosticStatus.Unavailable
                                            }
                                        val track = publication.track
                                        if (track != null && diagnosticStatus == DiagnosticStatus.Unavailable) {
                                            try {
                                                // A fetch taking longer than 750 ms yields null and
                                                // is recorded as Error. A publication without a
                                                // track stays Unavailable.
                                                report = withTimeoutOrNull(750) { stats(track) }
                                                if (report == null) {
                                                    diagnosticStatus = DiagnosticStatus.Error
                                                }
                                            } catch (error: CancellationException) {
                                                // Cancellation is rethrown so that stop can end the
                                                // loop, rather than being turned into an Error
                                                // status.
                                                throw error
                                            } catch (_: Exception) {
                                                diagnosticStatus = DiagnosticStatus.Error
                                            }
                                        }
                                        report to diagnosticStatus
                                    }
                                }.awaitAll()
                            }
                        // Results that finish after stop or a restart are discarded before the
                        // lock is taken. The check is repeated inside the lock because stop may
                        // run in between.
                        if (!isActive || epoch != generation) return@launch
                        synchronized(lock) {
                            if (epoch != generation) return@launch
                            processor.beginSample()
                            val latestMedia = media()
                            // The media is checked again after the slow fetch phase. A reconnect
                            // that began during the fetch still clears counters and forces every
                            // track to Reconnecting with no report.
                            val reconnecting =
                                sampleMedia.isReconnecting || latestMedia.isReconnecting
                            if (reconnecting) processor.clearCounters()
                            publications.zip(sampled).forEach { (entry, sampleResult) ->
                                val (participant, publication) = entry
                                val (report, diagnosticStatus) = sampleResult
                                val latestParticipant =
                                    if (participant.isLocal) {
                                        latestMedia.local
                                    } else {
                                        latestMedia.remote[participant.identity]
                                    }
                                // Tracks whose participant was replaced (a different sid) or whose
                                // publication no longer matches are dropped, so stale stats are
                                // not attached to new media.
                                val stillPresent =
                                    latestParticipant?.participantSid == participant.participantSid &&
                                        latestParticipant.publications[publication.state.publicationSid] ==
                                        publication
                                if (!stillPresent) return@forEach
                                try {
                                    tracks.addAll(
                                        processor.read(
                                            participantSid = participant.participantSid,
                                            local = participant.isLocal,
                                            publication = publication,
                                            report = if (reconnecting) null else report,
                                            status = if (reconnecting) DiagnosticStatus.Reconnecting else diagnosticStatus,
                                        ),
                                    )
                                } catch (_: Exception) {
                                    tracks.addAll(
                                        processor.read(
                                            participantSid = participant.participantSid,
                                            local = participant.isLocal,
                                            publication = publication,
                                            report = null,
                                            status = DiagnosticStatus.Error,
                                        ),
                                    )
                                }
                            }
                            // Guards against a stop that happened while the tracks were being
                            // read, so endSample and the publish are skipped.
                            if (!isActive || epoch != generation) return@launch
                            processor.endSample()
                            val sample =
                                CallDiagnosticSnapshot(
                                    Instant.ofEpochMilli(clock()).toString(),
                                    elapsedMs = (monotonicClock() - startedAt).coerceAtLeast(0),
                                    tracks = tracks,
                                )
                            mutable.value =
                                mutable.value.copy(
                                    active = true,
                                    samples = (mutable.value.samples + sample).takeLast(60),
                                )
                        }
                        // Called outside the lock, so a slow callback cannot block stop or the
                        // record calls.
                        onSample(tracks)
                        // Sleeps for whatever remains of the two-second period. For example, a
                        // sample that took 300 ms waits 1700 ms, and one that took 2500 ms waits
                        // 0.
                        delay((2_000 - (monotonicClock() - sampleStartedAt)).coerceIn(0, 2_000))
                    }
                }
        }
    }

    // Bumping generation first makes any in-flight loop discard its results even if it is past a
    // suspension point. The state then returns to inactive and empty.
    fun stop() {
        synchronized(lock) {
            generation += 1
            job?.cancel()
            job = null
            processor.clear()
            mutable.value = CallDiagnosticsState()
        }
    }

    // Ignored while inactive. Events are timestamped with the wall clock and capped at the 60
    // newest.
    fun recordScreenQuality(value: CallAdaptationDiagnostic) {
        synchronized(lock) {
            if (!mutable.value.active) return
            mutable.value =
                mutable.value.copy(
                    screenQualityEvents =
                        (mutable.value.screenQualityEvents +
                            ScreenQualityEvent(Instant.ofEpochMilli(clock()).toString(), value)).takeLast(60),
                )
        }
    }

    // Forwards the event to the processor under the lock, so it cannot interleave with a sample
    // being read.
    fun recordAdaptation(
        participantSid: String,
        publicationSid: String,
        value: CallAdaptationDiagnostic,
    ) {
        synchronized(lock) {
            processor.recordAdaptation(participantSid, publicationSid, value)
        }
    }
}
