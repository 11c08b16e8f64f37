/*
 * Turns WebRTC stats reports into per-publication diagnostic rows for a call, keeping state
 * between samples so that rates and packet loss come from the change in counters since the
 * previous read. Callers bracket each sampling pass with beginSample and endSample: every read in
 * between marks its publication as seen, and endSample drops stored state for any publication that
 * was not read. Publications get stable stream numbers, remote participants get stable numbers
 * while local ones use 0, and each matching RTP stats entry becomes a numbered layer. From the RTP
 * entry, read follows stats links to the remote-inbound report, transport, candidate pair and
 * candidates to fill in round trip, loss, jitter and network path fields.
 */
package app.elsalor.messenger.feature.calls

import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport

/**
 * Numbering and previous counters persist across reads until clear, which restarts stream and
 * participant numbers from 1.
 */
internal class CallDiagnosticsProcessor {
    /**
     * The local flag is part of the key, so the same participant and publication sids in the send
     * and receive directions keep separate state.
     */
    private data class PublicationKey(
        val participantSid: String,
        val publicationSid: String,
        val local: Boolean
    )

    /**
     * Snapshot of one RTP stats entry; at is the stats timestamp in microseconds, later divided by
     * 1_000_000 to get seconds.
     */
    private data class Counters(
        val at: Double,
        val bytes: Double?,
        val frames: Double?,
        val packets: Double?
    )

    /**
     * id names the stats entry that supplied the counts, so a later snapshot is only compared with
     * one taken from the same entry.
     */
    private data class LossCounters(
        val id: String,
        val at: Double,
        val lost: Double?,
        val received: Double?,
        val sent: Double?
    )

    /**
     * track is compared by identity in read, and a different track object wipes the counters,
     * losses and layers.
     */
    private class Publication(
        val stream: Int,
        val participant: Int,
        var track: Any?
    ) {
        /**
         * Layers are numbered from 1 in the order their stats ids first appear.
         */
        var nextLayer = 0
        val layers = mutableMapOf<String, Int>()
        val counters = mutableMapOf<String, Counters>()
        val losses = mutableMapOf<String, LossCounters>()
    }

    private val publications = mutableMapOf<PublicationKey, Publication>()
    private val participants = mutableMapOf<String, Int>()
    private val adaptations = mutableMapOf<PublicationKey, CallAdaptationDiagnostic>()
    /**
     * Keys read since the last beginSample; endSample keeps only these.
     */
    private val seen = mutableSetOf<PublicationKey>()
    private var nextStream = 0
    private var nextParticipant = 0

    fun clear() {
        publications.clear()
        participants.clear()
        adaptations.clear()
        seen.clear()
        nextStream = 0
        nextParticipant = 0
    }

    /**
     * Keeps all numbering but leaves no previous counters, so the next read yields no rates, frame
     * counts or loss.
     */
    fun clearCounters() {
        publications.values.forEach { publication ->
            publication.counters.clear()
            publication.losses.clear()
        }
    }

    fun beginSample() {
        seen.clear()
    }

    /**
     * Participant numbers are pruned to remote participants that still have a publication, but
     * nextParticipant never goes back, so a returning participant gets a new number.
     */
    fun endSample() {
        publications.keys.retainAll(seen)
        adaptations.keys.retainAll(seen)
        participants.keys.retainAll(
            publications.keys.filterNot(PublicationKey::local).map(PublicationKey::participantSid).toSet()
        )
    }

    fun recordAdaptation(
        participantSid: String,
        publicationSid: String,
        value: CallAdaptationDiagnostic
    ) {
        // Stored under the local key, so only sent rows show it, and it is dropped at endSample if
        // that publication was not read.
        adaptations[PublicationKey(participantSid, publicationSid, local = true)] = value
    }

    fun read(
        participantSid: String,
        local: Boolean,
        publication: CallMediaPublication<*>,
        report: RTCStatsReport?,
        status: DiagnosticStatus = DiagnosticStatus.Unavailable
    ): List<CallDiagnosticTrack> {
        val key = PublicationKey(participantSid, publication.state.publicationSid, local)
        seen += key
        val state = publications.getOrPut(key) {
            Publication(
                stream = ++nextStream,
                participant = if (local) 0 else participants.getOrPut(participantSid) { ++nextParticipant },
                track = publication.track
            )
        }
        // A replaced track restarts its counters, because deltas across two different tracks would
        // mean nothing.
        if (state.track !== publication.track) {
            state.track = publication.track
            state.counters.clear()
            state.losses.clear()
            state.layers.clear()
            state.nextLayer = 0
        }
        val base = CallDiagnosticTrack(
            stream = state.stream,
            participant = state.participant,
            layer = null,
            direction = if (local) DiagnosticDirection.Send else DiagnosticDirection.Receive,
            source = publication.state.source,
            status = status,
            muted = publication.state.isMuted,
            subscribed = publication.state.isSubscribed,
            adaptation = if (local) adaptations[key] else null
        )
        // A null report gives no stats, so every stored layer and counter is pruned and the base
        // row is returned.
        val stats = report?.statsMap.orEmpty()
        val kind = if (local) "outbound-rtp" else "inbound-rtp"
        val values = stats.values.filter { it.type == kind }
        val ids = values.map(RTCStats::getId).toSet()
        // Layers, counters and losses for RTP ids absent from this report are forgotten.
        state.layers.keys.retainAll(ids)
        state.counters.keys.retainAll(ids)
        state.losses.keys.retainAll(ids)
        // With no matching RTP entries the single row carries the status passed in rather than
        // Measured.
        if (values.isEmpty()) {
            return listOf(base)
        }
        return values.map { item ->
            val previous = state.counters[item.id]
            val current = Counters(
                at = item.timestampUs,
                bytes = item.nonnegative(if (local) "bytesSent" else "bytesReceived"),
                frames = item.nonnegative(if (local) "framesEncoded" else "framesDecoded"),
                packets = item.nonnegative(if (local) "packetsSent" else "packetsReceived")
            )
            state.counters[item.id] = current
            // For example, timestamps of 2_000_000 and 3_500_000 µs give 1.5 s; a zero, negative
            // or non-finite gap gives null, which disables every rate below.
            val elapsed = previous?.let { old -> ((current.at - old.at) / 1_000_000.0).takeIf(Double::isFinite)?.takeIf { it > 0.0 } }
            fun rate(value: Double?, old: Double?): Double? =
                elapsed?.let { seconds -> delta(value, old)?.let { change -> (change / seconds).finite() } }
            // The fallback searches the whole report; singleOrNull yields null when zero or
            // several entries match.
            val remoteInbound = item.link(stats, "remoteId")?.takeIf { it.type == "remote-inbound-rtp" }
                ?: stats.values.singleOrNull {
                    it.type == "remote-inbound-rtp" && it.string("localId") == item.id
                }
            val transport = item.link(stats, "transportId")?.takeIf { it.type == "transport" }
                ?: stats.values.singleOrNull { it.type == "transport" }
            // Without a transport link, the pair taken is the one nominated and succeeded, and
            // only if exactly one such pair exists.
            val selectedPair = transport?.link(stats, "selectedCandidatePairId")?.takeIf { it.type == "candidate-pair" }
                ?: stats.values.singleOrNull {
                    it.type == "candidate-pair" &&
                        it.members["nominated"] == true &&
                        it.string("state") == "succeeded"
                }
            val localCandidate = selectedPair?.link(stats, "localCandidateId")
            val remoteCandidate = selectedPair?.link(stats, "remoteCandidateId")
            val iceRtt = selectedPair?.nonnegative("currentRoundTripTime")
            // Sent streams take their RTCP round trip from the remote-inbound report.
            val rtcpRtt = if (local) remoteInbound?.nonnegative("roundTripTime") else null
            // Received streams read loss from their own inbound entry.
            val lossSource = if (local) remoteInbound else item
            val lossCurrent = lossSource?.let {
                LossCounters(
                    id = it.id,
                    at = it.timestampUs,
                    lost = it.number("packetsLost"),
                    received = it.nonnegative("packetsReceived"),
                    sent = current.packets
                )
            }
            val lossPrevious = state.losses[item.id]
            // The loss interval needs a previous snapshot from the same stats entry; otherwise
            // lost stays null and no loss is reported.
            val lossElapsed = lossCurrent?.let { value ->
                lossPrevious?.takeIf { it.id == value.id }?.let { old ->
                    ((value.at - old.at) / 1_000_000.0).takeIf(Double::isFinite)?.takeIf { it > 0.0 }
                }
            }
            val lost = lossElapsed?.let { delta(lossCurrent?.lost, lossPrevious?.lost) }
            // Sent streams without remote receive counts measure loss against the packets sent.
            val direct = if (local) {
                lossCurrent?.received != null || lossPrevious?.received != null
            } else {
                true
            }
            // In the received basis, expected is received plus lost, so 950 received and 50 lost
            // give 1000 expected and 5% loss.
            val expected = if (direct) {
                delta(lossCurrent?.received, lossPrevious?.received)?.let { received -> lost?.let { received + it } }
            } else {
                delta(lossCurrent?.sent, lossPrevious?.sent)
            }
            // Results are clamped to 0 through 100 and need a positive expected count.
            val loss = if (lost != null && expected != null && expected > 0.0) {
                (lost * 100.0 / expected).coerceIn(0.0, 100.0)
            } else {
                null
            }
            // A snapshot with an unchanged timestamp and id is not stored, so the baseline stays
            // on the older report and the next changed report still gets a nonzero interval.
            if (lossCurrent == null) {
                state.losses.remove(item.id)
            } else if (lossPrevious == null || lossCurrent.at != lossPrevious.at || lossCurrent.id != lossPrevious.id) {
                state.losses[item.id] = lossCurrent
            }
            // fps prefers the reported framesPerSecond and otherwise uses the frame counter rate;
            // bitrate is the byte rate times 8, and round trip and jitter are converted from
            // seconds to milliseconds.
            base.copy(
                layer = state.layers.getOrPut(item.id) { ++state.nextLayer },
                status = DiagnosticStatus.Measured,
                codec = item.link(stats, "codecId")?.string("mimeType")?.let { value ->
                    DiagnosticCodec.entries.firstOrNull { it.code.equals(value, ignoreCase = true) }
                },
                width = item.nonnegative("frameWidth"),
                height = item.nonnegative("frameHeight"),
                fps = item.nonnegative("framesPerSecond") ?: rate(current.frames, previous?.frames),
                frames = elapsed?.let { delta(current.frames, previous?.frames) },
                bitrate = rate(current.bytes, previous?.bytes)?.times(8.0)?.finite(),
                intervalMs = elapsed?.times(1_000.0),
                rtt = (iceRtt ?: rtcpRtt)?.times(1_000.0)?.finite(),
                rttBasis = when {
                    // The ICE candidate pair round trip wins when both it and the RTCP value
                    // exist.
                    iceRtt != null -> DiagnosticRttBasis.Ice
                    rtcpRtt != null -> DiagnosticRttBasis.Rtcp
                    else -> null
                },
                jitter = (if (local) remoteInbound else item)?.nonnegative("jitter")?.times(1_000.0)?.finite(),
                loss = loss,
                lossIntervalMs = lossElapsed?.times(1_000.0),
                lossBasis = loss?.let { if (direct) DiagnosticLossBasis.Received else DiagnosticLossBasis.Sent },
                limitation = if (local) {
                    // Only sent streams report a quality limitation reason; any reason without a
                    // matching DiagnosticLimitation code becomes null.
                    item.string("qualityLimitationReason")?.let { reason ->
                        DiagnosticLimitation.entries.firstOrNull { it.code.equals(reason, ignoreCase = true) }
                    }
                } else {
                    null
                },
                transport = localCandidate?.string("protocol")?.let { value ->
                    DiagnosticProtocol.entries.firstOrNull { it.code.equals(value, ignoreCase = true) }
                },
                candidate = localCandidate?.string("candidateType")?.let { value ->
                    DiagnosticCandidate.entries.firstOrNull { it.code.equals(value, ignoreCase = true) }
                },
                remoteCandidate = remoteCandidate?.string("candidateType")?.let { value ->
                    DiagnosticCandidate.entries.firstOrNull { it.code.equals(value, ignoreCase = true) }
                },
                relayProtocol = localCandidate?.string("relayProtocol")?.let { value ->
                    DiagnosticProtocol.entries.firstOrNull { it.code.equals(value, ignoreCase = true) }
                },
                availableOutgoingBitrate = selectedPair?.nonnegative("availableOutgoingBitrate")
            )
        }
    }
}
