/*
 * Draws one row of the chat list from a ChatDto and the per-chat flags the caller passes in. The
 * row does not hold any state of its own. privatePeer supplies the title and avatar for private
 * chats, and the chat's own title and avatar serve groups and channels. The preview text and its
 * colour both follow one priority: typing label, then draft, then last message. Taps on the avatar
 * go to onInfoClick, and taps elsewhere in the row go to onClick or onLongClick.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.theme.brandAccent
import com.wellalix.app.ui.util.QchatTime
import com.wellalix.app.util.DisplayText

/**
 * One chat row: avatar (opens the chat's info), name with pin and mute marks, time, and a
 * preview line that prefers a typing label, then a draft, then the last message; unread badge
 * at the end. A tap opens the chat, a long press asks for the chat's actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatListItem(
    chat: ChatDto,
    currentUserId: Long,
    isPinned: Boolean,
    isMuted: Boolean,
    draftText: String?,
    draftAttachPreview: String?,
    typingLabel: String?,
    previewLines: Int,
    onClick: () -> Unit,
    onInfoClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The peer is null for any chat that isn't private, and those chats use their own title and
    // avatar.
    val peer = privatePeer(chat, currentUserId)
    // For a private chat the title chain is the peer's name, then the chat title, then "Чат".
    // Other chats skip the peer.
    val title = if (chat.type == "private") peer?.displayName ?: chat.title ?: "Чат" else chat.title ?: "Чат"
    // A blank typed draft gives way to the attachment preview. With draftText "  " and an
    // attachment preview "Фото", the row shows "Черновик: Фото".
    val draft = draftText?.takeIf { it.isNotBlank() } ?: draftAttachPreview
    val preview = when {
        typingLabel != null -> typingLabel
        draft != null -> "Черновик: $draft"
        else -> chat.lastMessage?.let { DisplayText.oneLine(it.body.ifBlank { it.type }, 200) }.orEmpty()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar's own clickable takes the tap before the row's combinedClickable, so tapping
        // it opens the info screen and not the chat.
        Box(Modifier.clickable(onClick = onInfoClick)) {
            // A private chat prefers the peer's avatar and falls back to the chat's.
            Avatar(title, 52.dp, avatarUrl = if (chat.type == "private") peer?.avatarUrl ?: chat.avatarUrl else chat.avatarUrl)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // weight(1f, fill = false) lets a long title shrink to an ellipsis without pushing
                // out the pin and mute icons. The weighted Spacer after them pushes the time to
                // the end.
                Text(
                    title,
                    modifier = Modifier.weight(1f, fill = false),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (isPinned) Icon(Icons.Default.PushPin, contentDescription = "Закреплён", modifier = Modifier.size(14.dp))
                if (isMuted) Icon(Icons.Default.NotificationsOff, contentDescription = "Без звука", modifier = Modifier.size(14.dp))
                Spacer(Modifier.weight(1f))
                // The time comes from the last message and falls back to the chat's updatedAt when
                // there is no message.
                Text(
                    QchatTime.formatMessageTime(chat.lastMessage?.createdAt ?: chat.updatedAt),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The text is accent-coloured whenever a typing label or a draft is shown,
                // matching the priority used to build preview.
                Text(
                    preview,
                    modifier = Modifier.weight(1f),
                    color = if (typingLabel != null || draft != null) brandAccent else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    maxLines = previewLines.coerceAtLeast(1),
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge appears only for a positive count. Muted chats get a grey badge
                // instead of the accent colour.
                if (chat.unreadCount > 0) {
                    Box(
                        Modifier
                            .background(if (isMuted) Color.Gray else brandAccent, CircleShape)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    ) {
                        Text("${chat.unreadCount}", color = Color.White, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
