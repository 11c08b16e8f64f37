package app.elsalor.messenger.feature.calls

/** Transport protocol classification. */
enum class DiagnosticProtocol(val code: String) { Udp("udp"), Tcp("tcp"), Tls("tls") }
