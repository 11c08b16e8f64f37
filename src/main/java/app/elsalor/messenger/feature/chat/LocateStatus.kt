/*
 * Lists the four status values a location request can hold.
 */
package app.elsalor.messenger.feature.chat

internal enum class LocateStatus { Locating, Ready, Error, Denied }
