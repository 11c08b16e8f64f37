/*
 * Upload size ceiling in bytes: 250 × 1024 × 1024 = 262,144,000.
 */
package app.elsalor.messenger.data.chat.remote

internal const val MAX_ATTACHMENT_BYTES = 250L * 1024L * 1024L
