package app.elsalor.messenger.feature.chat

/**
 * 批量操作结果：成功集合 + 失败集合。
 */
data class MessageBatchResult(val succeeded: List<String>, val failed: List<MessageBatchFailure>)
