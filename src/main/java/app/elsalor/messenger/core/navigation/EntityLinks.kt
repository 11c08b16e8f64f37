package app.elsalor.messenger.core.navigation

import android.net.Uri
import java.util.Locale

/** Converts an allow-listed entity link to its canonical public HTTPS form. */
fun entityLink(raw: String): String? {
    // Any exception thrown while parsing or checking becomes null through getOrNull.
    return runCatching {
        // Backslashes are refused here because they are not path separators to Uri but may be
        // treated as separators elsewhere.
        if (raw.length > 2048 || raw.any { it.isWhitespace() || it.code < 0x20 || it == '\\' }) return@runCatching null
        // Matches a lone % without two hex digits after it, or an encoded slash, backslash,
        // percent or dot, so encoded separators and double encoding are refused.
        val percent = Regex("%(?![0-9a-fA-F]{2})|%(2f|5c|25|2e)", RegexOption.IGNORE_CASE)
        // Refuses "." or ".." as a whole segment, for example "/u/../g/x".
        if (percent.containsMatchIn(raw) || Regex("(?:^|/)\\.{1,2}(?:/|\\?|$)").containsMatchIn(raw)) return@runCatching null
        val uri = Uri.parse(raw)
        // A port counts as present for anything but -1, so even an explicit default port is
        // refused.
        if (uri.userInfo != null || uri.port != -1 || uri.fragment != null) return@runCatching null
        val scheme = uri.scheme?.lowercase(Locale.US)
        val custom = scheme == "elsalor"
        if (!custom && (scheme != "https" || uri.host?.lowercase(Locale.US) != "messenger.example")) return@runCatching null
        // For the custom scheme the host is the entity type.
        val segments = if (custom) listOf(uri.host.orEmpty()) + uri.pathSegments else uri.pathSegments
        if (!custom && uri.path == "/") {
            // Exactly one of openChat / joinChannel, and no other query parameters.
            val chat = uri.getQueryParameter("openChat"); val channel = uri.getQueryParameter("joinChannel")
            // Splitting the raw query on & must give one piece, so "openChat=a&openChat=b" fails
            // even though both names are allowed.
            if ((chat == null) == (channel == null) || uri.encodedQuery?.split("&").orEmpty().size != 1 || !uri.queryParameterNames.all { it in setOf("openChat", "joinChannel") } || !Regex("[a-zA-Z0-9_-]{1,128}").matches(chat ?: channel!!)) return@runCatching null
            // Returns the input unchanged rather than a rebuilt URL, so the original host case is
            // kept.
            return@runCatching raw
        }
        if (segments.size != 2 || uri.query != null || uri.path?.endsWith("/") == true || uri.encodedPath?.contains("//") == true) return@runCatching null
        val type = segments[0]; val identifier = segments[1]
        when (type) {
            "u", "c" -> {
                val name = identifier.trimStart('@').lowercase(Locale.US)
                if (!Regex("[a-z0-9_]{3,32}").matches(name)) null else "https://messenger.example/$type/$name"
            }
            "g", "join" -> if (!Regex("[a-zA-Z0-9_-]{1,128}").matches(identifier)) null else "https://messenger.example/g/$identifier"
            "chat", "channel" ->
                if (!custom || !Regex("[a-zA-Z0-9_-]{1,128}").matches(identifier)) null else "https://messenger.example/?${if (type == "chat") "openChat" else "joinChannel"}=$identifier"
            "call" ->
                if (Regex("[A-Za-z0-9_-]{43}").matches(identifier)) "https://messenger.example/call/$identifier" else null
            else -> null
        }
    }.getOrNull()
}
