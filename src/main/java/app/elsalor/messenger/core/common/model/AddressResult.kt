/*
 * Carries an operation id and its status, plus an optional code.
 */
package app.elsalor.messenger.core.common.model

data class AddressResult(
    val operationId: String,
    val status: String,
    val code: String? = null,
)
