/*
 * Describes one address-book change whose operationId is a new random UUID string for each
 * instance unless one is passed; only type is required, and every other field defaults to null.
 */
package app.elsalor.messenger.core.common.model

import java.util.UUID

data class AddressOperation(
    val operationId: String = UUID.randomUUID().toString(),
    val type: String,
    val entryId: String? = null,
    val baseVersion: Long? = null,
    val personId: String? = null,
    val name: String? = null,
    val sourceId: String? = null,
    val sourceKey: String? = null,
    val card: ContactCard? = null
)
