/*
 * Public suspend entry point that only calls sync on the given address book.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AddressBookRepository

suspend fun syncAddressBook(addressBook: AddressBookRepository) {
  addressBook.sync()
}
