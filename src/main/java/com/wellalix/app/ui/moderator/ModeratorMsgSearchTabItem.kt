/*
 * Draws one rounded, tappable card in a lazy list for a moderator message search hit held as a raw
 * JsonObject. The row at index is read through the str and longNum helpers, shown as a sender
 * line, a snippet line and a chat/time line, and the whole JsonObject is passed to onOpen when the
 * card is tapped.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.wellalix.app.ui.util.QchatTime

import kotlinx.serialization.json.JsonObject

/** One row of the moderator message search results. */
@Composable
internal fun LazyItemScope.ModeratorMsgSearchTabItem(
    items: List<JsonObject>,
    index: Int,
    onOpen: (JsonObject) -> Unit,
) {
    // index must lie inside items, since items[index] throws otherwise.
    val it = items[index]
    // A blank senderName falls back to the numeric sender id, so a hit with no name and senderId
    // 42 is shown as "user 42".
    val sender =
        str(it, "senderName").ifBlank {
            "user ${longNum(it, "senderId")}"
        }
    // clip comes before background so the translucent tint follows the 16dp corners, and clickable
    // comes before padding so taps on the 12dp inner margin also open the message.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(
                    MaterialTheme.colorScheme.surfaceVariant
                        .copy(
                            alpha = 0.35f,
                        ),
                ).clickable { onOpen(it) }
                .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = sender,
        )
        Text(
            text = str(it, "snippet"),
            style = MaterialTheme.typography.bodySmall,
        )
        // Joins the chat id and the createdAt value formatted by QchatTime.formatSession with a
        // middle dot, for example "chat 7 · " followed by the formatted time.
        Text(
            text = "chat ${longNum(it, "chatId")} · ${QchatTime.formatSession(str(it, "createdAt"))}",
            color =
                MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
