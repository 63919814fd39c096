package com.wellalix.app.ui.components

import androidx.annotation.OptIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.wellalix.app.media.ExoPlayerCache
import kotlinx.coroutines.delay

/**
 * A video note opened from its bubble: the circle large on a dark screen, playing from the start
 * with sound, its progress as a ring around it and the time left under it. A tap pauses or
 * resumes; the cross or Back closes it. [durationMs] is the note's length when the caller knows it
 * (0: the player's), [thumbUrl] shows until the first frame.
 */
@OptIn(UnstableApi::class)
@Composable
fun FullScreenVideoNoteViewer(url: String, durationMs: Long, thumbUrl: String?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val player = remember(url) {
        ExoPlayerCache.buildPlayer(context, forVideoNote = true).apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }
    val firstFrame = remember(url) { mutableStateOf(false) }
    val progress = remember(url) { mutableFloatStateOf(0f) }
    val leftMs = remember(url) { mutableLongStateOf(durationMs) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                firstFrame.value = true
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    LaunchedEffect(player) {
        while (true) {
            val total = durationMs.takeIf { it > 0L } ?: player.duration.takeIf { it > 0L } ?: 0L
            val pos = player.currentPosition.coerceAtLeast(0L)
            progress.floatValue = if (total > 0L) (pos.toFloat() / total).coerceIn(0f, 1f) else 0f
            leftMs.longValue = (total - pos).coerceAtLeast(0L)
            delay(100L)
        }
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f))
                .clickable { if (player.isPlaying) player.pause() else player.play() },
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.fillMaxWidth(0.86f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            useController = false
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            setShutterBackgroundColor(android.graphics.Color.BLACK)
                            this.player = player
                        }
                    },
                    modifier = Modifier.fillMaxSize().padding(6.dp).clip(CircleShape),
                )
                if (!firstFrame.value && !thumbUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = thumbUrl, contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize().padding(6.dp).clip(CircleShape),
                    )
                }
                Canvas(Modifier.fillMaxSize()) {
                    val w = 3.dp.toPx()
                    drawArc(
                        color = Color.White, startAngle = -90f, sweepAngle = 360f * progress.floatValue, useCenter = false,
                        topLeft = Offset(w / 2, w / 2), size = Size(size.width - w, size.height - w),
                        style = Stroke(width = w, cap = StrokeCap.Round),
                    )
                }
            }
            val sec = leftMs.longValue / 1000
            Text(
                "%d:%02d".format(sec / 60, sec % 60), color = Color.White,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp),
            )
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp),
                content = ComposableSingletonsFullScreenVideoNoteViewer.closeIcon,
            )
        }
    }
}

