/*
 * Renders one row in a moderator's list of a given user's chats, built directly from a raw JSON
 * chat object. It derives a title, avatar and last-message preview, treating "private" and
 * "secret" chats as one-to-one conversations shown through the other member, and any other type as
 * a group. Tapping the row passes the chat id and the computed title to onClick.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.chat.CallMessageParser
import com.wellalix.app.ui.components.Avatar
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

@Composable
internal fun ModeratorUserChatItem(
    chat: JsonObject,
    userId: Long,
    onClick: (Long, String) -> Unit,
) {
    val chatId = chat.longNum("id")
    val type = chat.str("type")
    // Entries that are not JSON objects are dropped rather than making the row fail.
    val members = chat.arr("members")?.mapNotNull { runCatching { it.jsonObject }.getOrNull() }
    // The other side of the chat: first member that isn't the inspected user, else any member
    val other = members?.firstOrNull { it.longNum("id") != userId }
        ?: members?.firstOrNull()
    val title = when {
        type == "private" || type == "secret" ->
            other.str("displayName").ifBlank { chat.str("title").ifBlank { "Чат" } }
        else -> chat.str("title").ifBlank { "Группа" }
    }
    val lastMessage = chat.obj("lastMessage")
    val msgType = lastMessage.str("type")
    // A message of type "call" and a JSON call body stored under some other type both go through
    // CallMessageParser; media types get fixed labels.
    val preview = when (msgType) {
        "call" -> CallMessageParser.preview(lastMessage.str("body"), userId)
        "image", "photo" -> "🖼 Фото"
        "video" -> "🎬 Видео"
        "video_note" -> "⭕ Кружок"
        "voice" -> "🎤 Голосовое"
        "" -> "Нет сообщений"
        else -> {
            val body = lastMessage.str("body")
            // A body such as "  {\"callId\":…}" passes this check, because leading whitespace is
            // trimmed before the "{" test.
            if (body.trimStart().startsWith("{") && body.contains("callId")) {
                CallMessageParser.preview(body, userId)
            } else {
                // A blank body shows the placeholder, and longer text is cut to its first 80
                // characters.
                body.ifBlank { "Нет сообщений" }.take(80)
            }
        }
    }

    // The row stays inert when chatId is zero or negative, so onClick never receives such an id.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
            .clickable(enabled = chatId > 0) { onClick(chatId, title) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            name = title,
            size = 48.dp,
            avatarUrl = if (type == "private" || type == "secret") {
                // A blank URL becomes null, so Avatar receives no URL.
                other.str("avatarUrl").takeIf { it.isNotBlank() }
            } else {
                chat.str("avatarUrl").takeIf { it.isNotBlank() }
            },
        )
        // weight(1f) gives the text column the width left over after the avatar.
        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
            Text(title, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(preview, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
        }
    }
}
