/*
 * Draws a 240 dp wide bubble with the wait picture, title, a subtitle ending in elapsed seconds, a
 * progress bar and an optional price line. A one-second ticker updates now, which triggers
 * recomposition; each pass then recomputes elapsed seconds and progress from now and the session's
 * start time.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The bot's "working on it" bubble after the last message while a reply is awaited. The wait
 * [kind] picks the picture, title and expected time from [QubiWait]; the elapsed time counts from
 * the chat's [QubiWaitSession] so it survives leaving and reopening the chat.
 */
@Composable
fun QubiThinkingBubble(
    kind: String,
    bubbleColor: Color,
    isDark: Boolean,
    radiusDp: Int,
    textScale: Float,
    priceLabel: String?,
    chatId: Long,
) {
    // Keyed on chatId and kind, so the start time is fetched again only when the chat or the wait
    // kind changes, not on every recomposition.
    val startedAt = remember(chatId, kind) { QubiWaitSession.startedAtMs(chatId, kind) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop ends when the bubble leaves composition, because its coroutine is cancelled then; a
    // new startedAt restarts it.
    LaunchedEffect(startedAt) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Integer division drops the fraction: 12_500 ms elapsed shows as 12 s. Clamping at zero keeps
    // the count from going negative if the clock reads earlier than the start.
    val elapsedSec = ((now - startedAt) / 1000).coerceAtLeast(0)
    val estimate = QubiWait.estimateSec(kind)
    val textColor = if (isDark) Color.White else Color(0xFF111111)
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        Column(
            Modifier
                .background(bubbleColor, RoundedCornerShape(radiusDp.dp))
                .padding(10.dp)
                .width(240.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painterResource(QubiWait.drawableRes(kind)),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                )
                Spacer(Modifier.width(8.dp))
                Column {
                    // Font sizes scale with textScale: 15 × 1.2 gives an 18 sp title.
                    Text(QubiWait.title(kind), color = textColor, fontSize = (15 * textScale).sp)
                    Text(
                        "${QubiWait.subtitle(kind)} · ${elapsedSec}с",
                        color = textColor.copy(alpha = 0.7f),
                        fontSize = (13 * textScale).sp,
                    )
                }
            }
            Spacer(Modifier.size(6.dp))
            // Progress is capped at 0.95, so an overrun never shows a full bar. For example, 30 s
            // elapsed against a 20 s estimate gives 1.5, which is shown as 0.95.
            LinearProgressIndicator(
                progress = { (elapsedSec.toFloat() / estimate).coerceIn(0f, 0.95f) },
                modifier = Modifier.fillMaxWidth(),
            )
            // The price line is drawn only when a label is given.
            if (priceLabel != null) {
                Text(priceLabel, color = textColor.copy(alpha = 0.7f), fontSize = (12 * textScale).sp)
            }
        }
    }
}
