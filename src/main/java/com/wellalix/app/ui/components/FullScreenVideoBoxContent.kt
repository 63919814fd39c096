/*
 * Renders a full-screen black video viewer: a Media3 PlayerView bound to the given player fills
 * the area, with close, optional save, caption and save-overlay layers stacked on top. Before the
 * first frame a centred spinner with a percent label shows load progress; after it, a thin bottom
 * bar appears only while buffering. The composable only reads the three state holders, so whatever
 * writes them decides which indicator shows.
 */
package com.wellalix.app.ui.components

import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.wellalix.app.media.MediaSaveGlassOverlay
import kotlin.ranges.coerceIn

@Composable
private fun BoxScope.FullScreenVideoBoxContent(
    caption: String?,
    videoBufferFraction: MutableFloatState,
    onDismiss: () -> Unit,
    allowDownload: Boolean,
    onPressSave: (() -> Unit)?,
    player: ExoPlayer,
    videoFirstFrameReady: MutableState<Boolean>,
    videoBuffering: MutableState<Boolean>
) {
    // No caption overlay for blank captions or the plain "Видео" label
    val showCap = !caption.isNullOrBlank() && caption != "Видео"

    // The background comes before the inset paddings, so black fills behind the system bars while
    // the content stays inside them.
    Column(
        Modifier.fillMaxSize().background(Color.Black).statusBarsPadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) lets this only child take the column's whole remaining height.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The factory runs only when the view is first created, so the player is attached once
            // here; there is no update block to rebind it.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = {
                    PlayerView(it).apply {
                        this.player = player
                        useController = true
                        setShowNextButton(false)
                        setShowPreviousButton(false)
                        // MATCH_PARENT makes the PlayerView fill the frame AndroidView places it
                        // in.
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    }
                }
            )
            // The first-frame check wins: before it, the spinner shows even while buffering; after
            // it, the bar shows only while buffering, otherwise nothing.
            if (!videoFirstFrameReady.value) {
                Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The fraction is clamped to 0..1 so an out-of-range value still draws a valid
                    // arc.
                    CircularProgressIndicator(
                        progress = { videoBufferFraction.floatValue.coerceIn(0f, 1f) },
                        color = Color.White,
                        strokeWidth = 3.dp,
                        trackColor = Color.White.copy(alpha = 0.2f)
                    )
                    Spacer(Modifier.height(10.dp))
                    // Example: 0.42 gives "Загрузка 42%", 0.03 gives the ellipsis text, and 1.0 is
                    // capped at 99 so the label never reads 100% before a frame appears.
                    Text(
                        text = if (videoBufferFraction.floatValue > 0.05f) {
                            "Загрузка ${(videoBufferFraction.floatValue * 100).toInt().coerceIn(0, 99)}%"
                        } else {
                            "Загрузка…"
                        },
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 14.sp
                    )
                }
            } else if (videoBuffering.value) {
                LinearProgressIndicator(
                    progress = { videoBufferFraction.floatValue.coerceIn(0f, 1f) },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 18.dp),
                    color = Color.White,
                    trackColor = Color.White.copy(alpha = 0.2f)
                )
            }
            // Drawn after the player, so it sits above the video in the Box.
            MediaViewerChromeButton(onClick = onDismiss, icon = Icons.Default.Close, contentDescription = "Закрыть", modifier = Modifier.align(Alignment.TopStart).padding(10.dp))
            // Both conditions are needed; the null check also smart-casts onPressSave for the
            // onClick argument.
            if (allowDownload && onPressSave != null) {
                MediaViewerChromeButton(onClick = onPressSave, icon = Icons.Default.Download, contentDescription = "Сохранить в галерею", modifier = Modifier.align(Alignment.TopEnd).padding(10.dp))
            }
            if (showCap) {
                // orEmpty() only satisfies the nullable type, since showCap already rules out
                // null; zIndex 8 lifts the caption above all siblings.
                ViewerCaptionOverlay(
                    text = caption.orEmpty(),
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp).zIndex(8f)
                )
            }
            // Drawn last, so it covers the other children except the caption, whose higher zIndex
            // keeps it on top.
            MediaSaveGlassOverlay()
        }
    }
}
