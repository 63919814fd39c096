/*
 * Builds a plain-text chat transcript: a header with the title, export time and message count,
 * then one line per message in list order, grouped under day headings, with each message type
 * reduced to a bracketed label or its body.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.util.QchatTime
import java.time.LocalDateTime

/** Текстовый экспорт истории чата. */
fun buildChatExportText(
    chatTitle: String,
    messages: List<MessageDto>,
    members: List<UserDto>,
    currentUserId: Long,
): String {
    // Uses the display name, then the username, then user plus the id.
    val names = members.associate { it.id to it.displayName.ifBlank { it.username ?: "user${it.id}" } }
    val sb = StringBuilder()
    sb.appendLine("Qchat — экспорт истории чата")
    sb.appendLine("Чат: $chatTitle")
    sb.appendLine("Экспортировано: ${LocalDateTime.now()}")
    sb.appendLine("Сообщений: ${messages.size}")
    sb.appendLine()
    var lastDay: String? = null
    messages.forEach { m ->
        val day = QchatTime.dayKey(m.createdAt)
        // A heading is written only when the day key changes, so interleaved days repeat headings;
        // a blank key never starts one.
        if (day.isNotBlank() && day != lastDay) {
            lastDay = day
            sb.appendLine()
            sb.appendLine("=== ${QchatTime.formatDayLabel(m.createdAt)} ===")
        }
        val time = QchatTime.formatMessageTime(m.createdAt)
        // Вы appears only for a current user who is absent from members.
        val who = names[m.senderId] ?: if (m.senderId == currentUserId) "Вы" else "user${m.senderId}"
        val text = when (m.type) {
            "call" -> "[Звонок] " + CallMessageParser.preview(m.body, currentUserId)
            "gif" -> "[GIF]"
            "image" -> "[Фото]" + if (m.body.isNotBlank() && m.body != "Фото") " ${m.body}" else ""
            "video" -> "[Видео]" + if (m.body.isNotBlank() && m.body != "Видео") " ${m.body}" else ""
            "file" -> "[Файл] ${m.body}"
            "voice" -> "[Голосовое сообщение]"
            "sticker" -> "[Стикер] ${m.body}"
            "poll" -> {
                // Captures the JSON value of q, allowing escaped characters; only escaped quotes
                // are unescaped, and no match gives an empty question.
                val q = Regex("\"q\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").find(m.body)?.groupValues?.get(1)
                    ?.replace("\\\"", "\"") ?: ""
                "[Опрос] $q"
            }
            else -> if (m.isEncrypted) "[Зашифрованное сообщение]" else m.body
        }
        sb.appendLine("[$time] $who: $text")
    }
    return sb.toString()
}
