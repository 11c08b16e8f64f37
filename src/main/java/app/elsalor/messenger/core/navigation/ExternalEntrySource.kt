/*
 * Two origins an external entry request can carry: deep link or notification.
 */
package app.elsalor.messenger.core.navigation

enum class ExternalEntrySource {
    DeepLink,
    Notification,
}
