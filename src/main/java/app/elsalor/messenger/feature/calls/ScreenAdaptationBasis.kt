/*
 * Names the reason ScreenAdaptationPolicy gave for its latest evaluation, each with a string code.
 */
package app.elsalor.messenger.feature.calls

enum class ScreenAdaptationBasis(val code: String) {
    NativeCpu("native-cpu"),
    NativeBandwidth("native-bandwidth"),
    MeasuredBandwidth("measured-bandwidth"),
    NativeHealthy("native-healthy"),
    MeasuredHealthy("measured-healthy"),
    Unknown("unknown"),
}
