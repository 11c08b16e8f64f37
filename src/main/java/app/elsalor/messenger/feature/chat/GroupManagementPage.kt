/*
 * Enumerates the nine group management pages, from Overview to Danger.
 */
package app.elsalor.messenger.feature.chat

enum class GroupManagementPage { Overview, Information, Access, Permissions, Reactions, Comments, History, Statistics, Danger }
