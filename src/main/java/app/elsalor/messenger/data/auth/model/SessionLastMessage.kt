package app.elsalor.messenger.data.auth.model

/**
 * @property text Zaszyfrowany tekst podglądu — `null` gdy wiadomość zawiera tylko media.
 * @property iv IV dla [text] — `null` gdy brak `text`.
 * @property mediaUrl URL załącznika.
 * @property mediaType Surowy typ MIME załącznika.
 */
data class SessionLastMessage(
    val id: String? = null,
    val read: Boolean? = null,
    val text: String?,
    val iv: String?,
    val timeIso: String,
    val senderId: String,
    val mediaUrl: String?,
    val mediaType: String?,
)
