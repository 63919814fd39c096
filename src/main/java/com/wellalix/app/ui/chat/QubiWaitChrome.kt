/*
 * Two composables decorate a chat's waiting state. One wraps content in a pulsing blue radial glow
 * while a flag is set. The other draws a short burst of twelve fading sparks on a full-size canvas
 * just after a waiting flag turns from true to false, timing the burst with a delay and placing
 * each spark from a 0..1 progress value.
 */
package com.wellalix.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

/** Пульсирующее свечение вокруг content, пока active */
@Composable
fun QubiTopbarHalo(active: Boolean, avatarSize: Dp = 40.dp, content: @Composable () -> Unit) {
    // When inactive, content is shown with no wrapper, so its layout size is smaller than the
    // active case.
    if (!active) { content(); return }
    val t = rememberInfiniteTransition(label = "qubi-topbar-halo")
    val s by t.animateFloat(
        0.88f, 1.18f,
        infiniteRepeatable(tween(1550, easing = LinearEasing), RepeatMode.Reverse), label = "halo-scale"
    )
    // Alpha uses the same 1550 ms reversing tween on the same transition as scale, so the glow is
    // largest when it is most opaque.
    val a by t.animateFloat(
        0.45f, 1f,
        infiniteRepeatable(tween(1550, easing = LinearEasing), RepeatMode.Reverse), label = "halo-alpha"
    )
    Box(Modifier.size(avatarSize + 12.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(avatarSize + 8.dp)
                .graphicsLayer { scaleX = s; scaleY = s; alpha = a }
                .background(
                    Brush.radialGradient(
                        listOf(Color(0xFF2AABEE).copy(alpha = .55f), Color(0xFF2AABEE).copy(alpha = .12f), Color.Transparent)
                    ),
                    CircleShape
                )
        )
        // Content is drawn after the glow, so it sits on top of it.
        content()
    }
}

/** Короткая вспышка искр, когда waiting сменяется с true на false */
@Composable
fun QubiAnswerSparksHost(waiting: Boolean, modifier: Modifier = Modifier) {
    var burst by remember { mutableStateOf(false) }
    // Starts at the first waiting value, so a composable that first appears with waiting false
    // shows no burst.
    var prev by remember { mutableStateOf(waiting) }
    LaunchedEffect(waiting) {
        // The finally block clears burst even if waiting changes again within 780 ms and cancels
        // this effect.
        if (prev && !waiting) { burst = true; try { delay(780) } finally { burst = false } }
        prev = waiting
    }
    // Returning here drops progress and seeds from composition, so each burst gets a fresh
    // Animatable and new random seeds.
    if (!burst) return

    val progress = remember { Animatable(0f) }
    val seeds = remember {
        List(12) {
            // Each spark has a lead fraction in 0..1, an angle in degrees and a distance of
            // 48..138 px.
            Triple(Random.nextFloat(), Random.nextFloat() * 360f, 48f + Random.nextFloat() * 90f)
        }
    }
    LaunchedEffect(burst) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(720, easing = LinearEasing))
    }
    val t = progress.value
    Canvas(modifier.fillMaxSize()) {
        val cx = size.width * 0.12f
        val cy = size.height * 0.12f
        for ((delayFrac, angleDeg, distPx) in seeds) {
            // A lead fraction of 1 moves a spark 0.15 ahead, so at t = 0.85 it is already at full
            // distance and invisible.
            val local = ((t + delayFrac * 0.15f).coerceIn(0f, 1f))
            val rad = Math.toRadians(angleDeg.toDouble())
            val r = distPx * local
            val x = cx + cos(rad).toFloat() * r
            val y = cy + sin(rad).toFloat() * r
            val alpha = (1f - local).coerceIn(0f, 1f)
            // As local goes from 0 to 1, the radius shrinks from 5 px to 2.25 px and alpha falls
            // to 0.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color.White.copy(alpha = alpha), Color(0xFF7DD3FC).copy(alpha = alpha * .85f), Color.Transparent),
                    center = Offset(x, y), radius = 7f
                ),
                radius = 5f * (1f - local * .55f),
                center = Offset(x, y)
            )
        }
    }
}
