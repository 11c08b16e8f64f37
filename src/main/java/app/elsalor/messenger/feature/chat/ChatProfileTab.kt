package app.elsalor.messenger.feature.chat

/** Вкладки общего контента в профиле чата. */
internal enum class ChatProfileTab(val title: String) {
    /**
     * Declaration order sets each ordinal and the order of entries, so reordering these changes
     * both.
     */
    Media("Медиа"),
    Files("Файлы"),
    Links("Ссылки"),
    Voice("Аудио"),
    Pinned("Закреплённые"),
}
