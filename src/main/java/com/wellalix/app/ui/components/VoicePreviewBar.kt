package com.wellalix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import android.media.MediaPlayer
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.ui.theme.brandAccent
import java.io.File

private val deleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Удалить",
        tint = Color.White,
    )
}

/**
 * AutoMirrored flips the send arrow in right-to-left layouts; the Delete icon above is not
 * mirrored.
 */
private val sendIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = "Отправить",
        tint = Color.White,
    )
}

/**
 * Полоса превью записанного голосового: слева тёмная круглая кнопка
 * "сбросить", по центру плашка-плеер в цвете accent
 * (форма-капсула): ▶/❚❚ + waveform-полоски + длительность, справа отдельная
 * круглая кнопка "отправить" — в том же цвете accent.
 */
@Composable
fun VoicePreviewBar(
    file: File,
    amplitudes: List<Float>,
    onDiscard: () -> Unit,
    onSend: () -> Unit,
    accent: androidx.compose.ui.graphics.Color = brandAccent,
    modifier: Modifier = Modifier,
) {
    val isPlaying = remember(file.absolutePath) { mutableStateOf(false) }
    val progress = remember(file.absolutePath) { mutableFloatStateOf(0f) }
    val durationMs = remember(file.absolutePath) { mutableFloatStateOf(0f) }

    // One player per file path; the onDispose below releases it when the path changes or the bar
    // leaves composition, and a new one is created here for the new path.
    val player = remember(file.absolutePath) { MediaPlayer() }
    DisposableEffect(file.absolutePath) {
        // If setDataSource or prepare fails, durationMs stays 0, so progress stays 0 and the label
        // reads 0:00.
        runCatching {
            player.setDataSource(file.absolutePath)
            player.prepare()
            // duration can be negative when unknown, so it is clamped to 0.
            durationMs.floatValue = player.duration.coerceAtLeast(0).toFloat()
            // Completion resets the bar and rewinds, so the next tap plays from the start.
            player.setOnCompletionListener {
                isPlaying.value = false
                progress.floatValue = 0f
                runCatching { player.seekTo(0) }
            }
        }
        onDispose {
            // Each call has its own runCatching so release still runs when stop throws in the
            // current player state.
            runCatching { player.stop() }
            runCatching { player.release() }
        }
    }

    // Плавное продвижение прогресса, пока играет.
    LaunchedEffect(isPlaying.value, file.absolutePath) {
        // The effect restarts whenever isPlaying changes, so polling every 50 ms runs only while
        // playing. Example: position 1500 ms of 3000 ms gives progress 0.5.
        while (isPlaying.value) {
            progress.floatValue =
                if (durationMs.floatValue > 0) {
                    (player.currentPosition / durationMs.floatValue).coerceIn(0f, 1f)
                } else 0f
            kotlinx.coroutines.delay(50)
        }
    }

    // If start or pause throws, the block exits before the assignment, so isPlaying keeps its old
    // value.
    fun togglePlay() {
        runCatching {
            if (isPlaying.value) {
                player.pause()
                isPlaying.value = false
            } else {
                player.start()
                isPlaying.value = true
            }
        }
    }

    val displayDuration =
        run {
            val ms = durationMs.floatValue
            // While playing, this shows elapsed time; otherwise it shows the full length. Example:
            // 65000 ms at progress 0.5 shows 0:32, and 1:05 when stopped.
            val totalSec = ((ms / 1000f) * if (isPlaying.value) progress.floatValue else 1f)
                .toInt().coerceAtLeast(0)
            String.format("%d:%02d", totalSec / 60, totalSec % 60)
        }

    // Приводим амплитуды к фиксированному числу полосок для waveform-а в плашке.
    val shownAmps = remember(amplitudes) {
        val target = 48
        if (amplitudes.isEmpty()) {
            // With no amplitudes, bar heights 0.25 to 0.57 repeat every 5 bars.
            List(target) { 0.25f + (it % 5) * 0.08f }
        } else {
            // Nearest-index sampling: 96 values give step 2 and take every second one; 24 values
            // give step 0.5 and repeat each one twice. The 0.08 floor keeps silent bars visible.
            val step = amplitudes.size.toFloat() / target
            List(target) { i -> amplitudes[(i * step).toInt().coerceIn(0, amplitudes.lastIndex)]
                .coerceIn(0.08f, 1f) }
        }
    }

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Кнопка "сбросить запись" — тёмная круглая кнопка.
        IconButton(
            onClick = {
                runCatching { player.stop() }
                onDiscard()
            },
            modifier =
                Modifier
                    .size(44.dp)
                    .background(Color(0xFF1C1C1E), CircleShape),
        ) {
            Icon(Icons.Default.Close, contentDescription = "Сбросить запись", tint = Color.White)
        }

        // Плашка-плеер по центру.
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .height(44.dp)
                    .background(accent, RoundedCornerShape(22.dp))
                    .clickable { togglePlay() }
                    .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying.value) "Пауза" else "Слушать",
                tint = Color.White,
                modifier = Modifier.size(22.dp),
            )
            Canvas(
                modifier = Modifier.weight(1f).fillMaxHeight(0.7f),
            ) {
                val total = shownAmps.size
                if (total == 0) return@Canvas
                val gap = 2.dp.toPx()
                val barW = ((size.width - gap * (total - 1)) / total).coerceAtLeast(1.5f)
                // Bars up to playedIdx are white, so bar 0 is always white, and all bars are white
                // at progress 1.
                val playedIdx = (progress.floatValue * total).toInt()
                shownAmps.forEachIndexed { idx, amp ->
                    val h = (amp * size.height).coerceAtLeast(3.dp.toPx())
                    val x = idx * (barW + gap)
                    val y = (size.height - h) / 2f
                    val color =
                        if (idx <= playedIdx) Color.White else Color.White.copy(alpha = 0.45f)
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(x, y),
                        size = Size(barW, h),
                        cornerRadius = CornerRadius(barW / 2f, barW / 2f),
                    )
                }
            }
            Text(displayDuration, color = Color.White, fontSize = 13.sp)
        }

        // Кнопка отправки — круглая, в цвете accent, снаружи плашки.
        IconButton(
            onClick = {
                runCatching { player.stop() }
                onSend()
            },
            modifier =
                Modifier
                    .size(44.dp)
                    .background(accent, CircleShape),
        ) {
            Icon(Icons.Default.Send, contentDescription = "Отправить", tint = Color.White)
        }
    }
}
