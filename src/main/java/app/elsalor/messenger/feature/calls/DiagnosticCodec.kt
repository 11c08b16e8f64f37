package app.elsalor.messenger.feature.calls

/**
 * Lists audio and video codecs, including retransmission, redundancy and error-correction formats,
 * each with its MIME type string as code.
 */
enum class DiagnosticCodec(val code: String) {
    Opus("audio/opus"),
    Pcmu("audio/PCMU"),
    Pcma("audio/PCMA"),
    G722("audio/G722"),
    Vp8("video/VP8"),
    Vp9("video/VP9"),
    H264("video/H264"),
    H265("video/H265"),
    Av1("video/AV1"),
    Rtx("video/rtx"),
    AudioRed("audio/red"),
    VideoRed("video/red"),
    Ulpfec("video/ulpfec"),
    Flexfec("video/flexfec-03"),
}
