/*
 * Four top-level destinations, each holding a fixed display title and a short description text.
 */
package app.elsalor.messenger.core.navigation

enum class RootDestination(val title: String, val description: String) {
    Chats("Чаты", "Список диалогов и вход в переписки."),
    Calls("Звонки", "История и активные звонки."),
    Contacts("Люди", "Контакты и люди, которым можно написать."),
    Settings("Настройки", "Профиль, предпочтения и управление сессией."),
}
