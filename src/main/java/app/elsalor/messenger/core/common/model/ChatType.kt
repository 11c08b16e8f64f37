/*
 * Lists the three kinds of chat: direct, group and channel.
 */
package app.elsalor.messenger.core.common.model

enum class ChatType { Direct, Group, Channel }
