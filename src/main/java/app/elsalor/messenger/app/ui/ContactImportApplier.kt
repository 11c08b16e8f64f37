/*
 * Imports a report's parsed cards into the address book, passing the report's parse errors along
 * with them.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ContactImportReport
import app.elsalor.messenger.data.auth.account.AddressBookRepository

class ContactImportApplier(
    private val addressBook: AddressBookRepository
) {
    suspend operator fun invoke(report: ContactImportReport) {
        addressBook.importCards(report.cards, report.errors)
    }
}
