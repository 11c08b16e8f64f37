/*
 * Names six group management problem kinds: load, save, access, name, username and image.
 */
package app.elsalor.messenger.feature.chat

enum class GroupManagementProblem { Load, Save, Access, Name, Username, Image }
