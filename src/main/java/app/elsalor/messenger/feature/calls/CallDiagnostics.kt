/*
 * Reads typed values from WebRTC stats members, follows id references between reports, and
 * computes counter differences, returning null for non-finite numbers.
 */
package app.elsalor.messenger.feature.calls

import livekit.org.webrtc.RTCStats
import kotlin.math.abs

internal fun RTCStats.string(key: String): String? = members[key] as? String

internal fun RTCStats.number(key: String): Double? =
    (members[key] as? Number)?.let { finite(it.toDouble()) }

internal fun RTCStats.nonnegative(key: String): Double? =
    number(key)?.takeIf { it >= 0.0 }

internal fun RTCStats.link(stats: Map<String, RTCStats>, key: String): RTCStats? =
    string(key)?.let(stats::get)

// Finds the enum constant whose code equals the given value.
private inline fun <reified T : Enum<T>> enumCode(value: String, code: (T) -> String): T? =
    enumValues<T>().firstOrNull { code(it) == value }

/**
 * NaN fails the comparison and infinities exceed MAX_VALUE, so both become null.
 */
internal fun finite(value: Double) =
    value.takeIf { abs(it) <= Double.MAX_VALUE }

@JvmName("finiteValue")
internal fun Double.finite() = finite(this)

/**
 * Null if either sample is missing or the counter decreased: 120 after 100 gives 20, while 90
 * after 100 gives null.
 */
internal fun delta(now: Double?, old: Double?) =
    now?.takeIf { value -> old != null && value >= old }?.minus(old!!)?.let(::finite)
