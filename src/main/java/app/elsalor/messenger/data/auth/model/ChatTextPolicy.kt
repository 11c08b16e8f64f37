package app.elsalor.messenger.data.auth.model

/**
 * Незашифрованный текст допустим в группах, каналах и в «Избранном».
 */
fun SessionChat?.allowsUnencryptedText(): Boolean =
    this != null && (isGroup || isChannel || isSavedMessages())

/**
 * Saved Messages requires a non-preview direct chat with exactly one member and no other members
 * or user ids.
 */
fun SessionChat.isSavedMessages(): Boolean =
    !isGroup &&
        !isChannel &&
        chatType == "direct" &&
        !isPreview &&
        membersCount == 1 &&
        otherMembers.isEmpty() &&
        otherUserIds.isEmpty()
