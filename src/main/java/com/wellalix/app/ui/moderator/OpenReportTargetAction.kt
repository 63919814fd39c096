/*
 * Opens a report's target: a user profile when targetType is "user", otherwise a chat whose ids
 * come from the report with the message preview as fallback.
 */
package com.wellalix.app.ui.moderator

import com.wellalix.app.data.model.ModMessagePreviewDto
import com.wellalix.app.data.model.ModReportDto

/**
 * Открывает цель жалобы: профиль пользователя или чат с отправителем сообщения.
 */
internal class OpenReportTargetAction(
    private val r: ModReportDto,
    private val onOpenUser: (Long, String) -> Unit,
    private val preview: ModMessagePreviewDto?,
    private val onOpenChat: (Long, String, Long, String) -> Unit,
    private val toast: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val type = r.targetType
        if (type == "user") {
            val id = r.targetId
            // A null or blank name becomes "user".
            onOpenUser(id, r.targetName?.takeIf { it.isNotBlank() } ?: "user")
            return
        }
        // A chatId that is null or not positive falls back to the preview's, then to 0; e.g.
        // chatId 0 with preview chatId 42 gives 42.
        val chatId = (r.chatId?.takeIf { it > 0 } ?: preview?.chatId ?: 0L)
        // Uses the sender when positive, otherwise the reporter.
        val peerId = preview?.senderId?.takeIf { it > 0 } ?: r.reporterId
        // Either id still not positive means nothing to open, so only a toast is shown.
        if (chatId <= 0L || peerId <= 0L) {
            toast("Не удалось открыть")
            return
        }
        // The name falls back to "user <peerId>"; the chat title is always "Чат".
        onOpenChat(
            peerId,
            preview?.senderName?.takeIf { it.isNotBlank() } ?: "user $peerId",
            chatId,
            "Чат",
        )
    }
}
