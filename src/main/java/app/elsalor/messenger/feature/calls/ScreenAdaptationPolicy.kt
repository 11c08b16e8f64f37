/*
 * Turns periodic track diagnostics into proposals to lower or raise a screen quality level between
 * 0 and 2. Each call to next classifies the sample as under pressure, healthy or neither. It
 * records the reason in basis and extends or resets the consecutive streaks. next only proposes a
 * level; the caller must report the level it used through applied, which also clears the streaks.
 */
package app.elsalor.messenger.feature.calls

/**
 * Measured track intervals decide when screen quality may be stepped down or restored.
 */
internal class ScreenAdaptationPolicy {
    var level: Int = 0
        private set
    var basis: ScreenAdaptationBasis = ScreenAdaptationBasis.Unknown
        private set
    private var limited = 0
    private var healthy = 0

    fun next(rows: List<CallDiagnosticTrack>): Int? {
        // Only measured, unmuted rows with a positive interval count.
        val active = rows.filter { it.status == DiagnosticStatus.Measured && !it.muted && (it.intervalMs ?: 0.0) > 0.0 }
        val producing = active.any { (it.frames ?: 0.0) > 0.0 }
        val cpuLimit = active.any { it.limitation == DiagnosticLimitation.Cpu }
        val nativeBandwidth = active.any { it.limitation == DiagnosticLimitation.Bandwidth }
        val targets = active.mapNotNull { it.bitrate }
        // A total target bitrate exists only when every active row reports one.
        val target = if (targets.isNotEmpty() && targets.size == active.size) targets.sum() else null
        val available = active.mapNotNull { it.availableOutgoingBitrate }.minOrNull()
        val loss = active
            .filter { it.lossIntervalMs?.let { value -> value >= 1.0 && value <= 6_000.0 } == true }
            .mapNotNull { it.loss }
        val nativeNoLimit = active.any { it.limitation == null } &&
            active.none { it.limitation != null && it.limitation != DiagnosticLimitation.None }
        val measuredBandwidth = nativeNoLimit &&
            target != null && target > 0.0 &&
            available != null && available < target &&
            loss.any { it >= 5.0 }
        // Example: a target of 1000 needs at least 1250 available, every loss at most 1 and every
        // rtt at most 250.
        val measuredHealthy = nativeNoLimit &&
            target != null && target > 0.0 &&
            available != null && available >= target * 1.25 &&
            loss.isNotEmpty() &&
            loss.all { it <= 1.0 } &&
            active.all { it.rtt?.let { value -> value <= 250.0 } == true }
        val underPressure = cpuLimit || nativeBandwidth || measuredBandwidth
        // Needs frames flowing, plus either measured health or every row reporting no limitation.
        val degraded = producing && active.isNotEmpty() && (
            measuredHealthy || active.all { it.limitation == DiagnosticLimitation.None }
        )
        basis = when {
            cpuLimit -> ScreenAdaptationBasis.NativeCpu
            nativeBandwidth -> ScreenAdaptationBasis.NativeBandwidth
            measuredBandwidth -> ScreenAdaptationBasis.MeasuredBandwidth
            degraded && measuredHealthy -> ScreenAdaptationBasis.MeasuredHealthy
            degraded -> ScreenAdaptationBasis.NativeHealthy
            else -> ScreenAdaptationBasis.Unknown
        }
        limited = if (underPressure) limited + 1 else 0
        healthy = if (degraded) healthy + 1 else 0
        // Two pressured samples in a row step the level up by one, to at most 2. Six healthy
        // samples in a row step it down, to no lower than 0. Either step resets both streaks.
        if (limited >= 2 && level < 2) return level + 1.also { resetStreaks() }
        if (healthy >= 6 && level > 0) return level - 1.also { resetStreaks() }
        return null
    }

    fun applied(next: Int) {
        require(next in 0..2)
        level = next
        resetStreaks()
    }

    fun resetStreaks() {
        limited = 0
        healthy = 0
    }
}
