/*
 * Defines two distinct single-bit flags, values 1 and 2, combinable with bitwise or.
 */
package app.elsalor.messenger.core.common.model

private const val CAN_WRITE_BIT = 1 shl 0
private const val CAN_ADD_MEMBERS_BIT = 1 shl 1
