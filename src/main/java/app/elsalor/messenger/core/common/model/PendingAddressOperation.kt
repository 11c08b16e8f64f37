/*
 * Pairs an address operation with an optional error message, which is null by default.
 */
package app.elsalor.messenger.core.common.model

data class PendingAddressOperation(val operation: AddressOperation, val error: String? = null)
