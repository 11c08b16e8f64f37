/*
 * Immutable record of one admin action in a chat: who acted, an optional target user, before and
 * after values, and string metadata.
 */
package app.elsalor.messenger.core.common.model

import java.time.Instant

/**
 * When not supplied, metadata is an empty map and createdAt is the Unix epoch.
 */
data class ChatAdminAction(
    val id: String,
    val chatId: String,
    val actionType: ChatAdminActionType,
    val actor: ChatAdminActionUser,
    val target: ChatAdminActionUser?,
    val oldValue: String?,
    val newValue: String?,
    val metadata: Map<String, String> = emptyMap(),
    val createdAt: Instant = Instant.EPOCH
)
