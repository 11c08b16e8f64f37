package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.ContactCard
import app.elsalor.messenger.core.common.model.ContactImportReport
import com.google.i18n.phonenumbers.PhoneNumberUtil
import ezvcard.io.text.VCardReader

/**
 * Turns contacts into the cards the address book uploads. Phone numbers are written in E.164,
 * read against the given two-letter region when they carry no country code; emails are lowercased;
 * usernames lose a leading "@". Values that cannot be read this way are dropped, and a contact left
 * with nothing to match is rejected.
 */
object ContactCardImporter {
    private val phoneNumbers = PhoneNumberUtil.getInstance()
    private val emailPattern = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    private val usernamePattern = Regex("[a-z0-9_]{3,32}")

    /**
     * Reads a vCard file (one or more cards). Cards that yield no usable contact are counted in
     * errors; a file holding no card at all is rejected.
     */
    fun parse(bytes: ByteArray, region: String): ContactImportReport {
        val vcards = VCardReader(String(bytes, Charsets.UTF_8)).use { it.readAll() }
        require(vcards.isNotEmpty()) { "No contact cards found" }
        var errors = 0
        val cards = vcards.mapNotNull { vcard ->
            runCatching {
                val structured = vcard.structuredName
                card(
                    name = vcard.formattedName?.value
                        ?: listOfNotNull(structured?.given, structured?.family).joinToString(" "),
                    phones = vcard.telephoneNumbers.mapNotNull { it.text ?: it.uri?.number },
                    emails = vcard.emails.mapNotNull { it.value },
                    usernames = vcard.impps.filter { it.protocol == USERNAME_PROTOCOL }.mapNotNull { it.handle },
                    region = region,
                )
            }.onFailure { errors += 1 }.getOrNull()
        }
        return ContactImportReport(cards, errors)
    }

    /**
     * A blank name falls back to the first phone, email or username.
     */
    fun card(
        name: String,
        phones: List<String>,
        emails: List<String>,
        usernames: List<String>,
        region: String,
    ): ContactCard {
        require(region.matches(Regex("[A-Z]{2}"))) { "Invalid region" }
        val normalizedPhones = phones.mapNotNull { raw ->
            runCatching { phoneNumbers.parse(raw, region) }.getOrNull()
                ?.takeIf(phoneNumbers::isValidNumber)
                ?.let { phoneNumbers.format(it, PhoneNumberUtil.PhoneNumberFormat.E164) }
        }.distinct()
        val normalizedEmails = emails.map { it.trim().lowercase() }.filter(emailPattern::matches).distinct()
        val normalizedUsernames = usernames.map { it.trim().removePrefix("@").lowercase() }
            .filter(usernamePattern::matches).distinct()
        val firstValue = (normalizedPhones + normalizedEmails + normalizedUsernames).firstOrNull()
        requireNotNull(firstValue) { "Contact has no phone, email or username" }
        return ContactCard(
            name = name.trim().ifBlank { firstValue },
            phones = normalizedPhones,
            emails = normalizedEmails,
            usernames = normalizedUsernames,
        )
    }

    private const val USERNAME_PROTOCOL = "elsalor"
}
