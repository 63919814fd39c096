package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The gift's border: gold for a collectible, the gift's own colour when pinned, a faint one otherwise. */
fun giftCollectibleBorderColor(isCollectible: Boolean, isPinned: Boolean, accentColor: Color): Color = when {
    isCollectible -> Color(0xFFF59E0B)
    isPinned -> accentColor
    else -> accentColor.copy(alpha = 0.45f)
}

/**
 * A received gift in full: its picture, name, number, sender (unless anonymous) and note.
 * [isMine] says the gift is the viewer's own, so the sender line reads as "from".
 */
@Composable
fun GiftPreviewDialog(info: GiftMessageParser.GiftInfo, isMine: Boolean, fromUsername: String?, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text(info.cleanTitle, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                GiftAnimIcon(info.animUrl, info.emoji.ifBlank { "🎁" }, 120.dp)
                info.editionLabel?.let { Text(it, color = Color(0xFFFBBF24), fontWeight = FontWeight.ExtraBold) }
                val from = if (info.anonymous) "Аноним" else fromUsername ?: info.senderName
                if (from != null) Text(if (isMine) "От: $from" else "Подарил(а): $from")
                if (info.squidNote.isNotBlank()) Text("«${info.squidNote}»")
            }
        },
    )
}
