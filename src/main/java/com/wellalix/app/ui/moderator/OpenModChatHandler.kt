package com.wellalix.app.ui.moderator

import kotlinx.serialization.json.JsonObject

/**
 * Открыть чат модератора из результата поиска. Если `senderName` пустое,
 * вместо имени подставляется `user <senderId>`.
 */
internal class OpenModChatHandler(
  private val onOpenModChat: (Long, String, Long, String) -> Unit,
) : (JsonObject) -> Unit {
  /**
   * Ignores the hit without feedback unless both ids are positive.
   */
  override fun invoke(hit: JsonObject) {
    val senderId = hit.longNum("senderId")
    val chatId = hit.longNum("chatId")
    if (senderId > 0 && chatId > 0) {
      // A blank name falls back to a label such as "user 42".
      onOpenModChat(senderId, hit.str("senderName").ifBlank { "user $senderId" }, chatId, "Чат")
    }
  }
}
