package app.elsalor.messenger.data.auth.account

/** A personal call link as the server issued it. */
data class CallLink(val url: String)
