package app.elsalor.messenger.core.common.model

/** Итог импорта контактов: карточки и число ошибок. */
data class ContactImportReport(
    val cards: List<ContactCard>,
    val errors: Int = 0,
)
