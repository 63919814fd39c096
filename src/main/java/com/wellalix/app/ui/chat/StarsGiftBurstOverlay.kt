/*
 * Plays a one-shot burst of glyphs over the chat for each new token. A seeded random generator
 * builds the particle list, and a coroutine drives one shared progress value from 0 to 1. On every
 * frame the Canvas places each particle from that progress. Send mode fans particles upward from
 * low on the screen, while Receive mode spreads them around a ring near the centre. Stars are
 * stroked by drawStarPath, money glyphs are drawn as text with one reused native Paint, and
 * onFinished runs after the animation ends.
 */
package com.wellalix.app.ui.chat

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/** Staggered one-shot burst of Stars or money glyphs when a gift is sent or received; draws nothing for token 0. */
@Composable
internal fun StarsGiftBurstOverlay(
    token: Long,
    amount: Int = 10,
    mode: StarsGiftBurstMode = StarsGiftBurstMode.Receive,
    kind: ChatBurstKind = ChatBurstKind.Stars,
    onFinished: () -> Unit = {},
) {
    // A token of 0 returns before any state is remembered, so nothing is drawn and onFinished is
    // never called.
    if (token == 0L) return
    // Keyed on token, so each new token starts from a fresh Animatable.
    val progress = remember(token) { Animatable(0f) }
    val particles = remember(amount, token, mode, kind) {
        // With amount 10 this gives 14 + 0 = 14, which is raised to the floor of 18. With amount
        // 500 it gives 14 + 25 = 39, and larger amounts are clamped to 500 first, so they also
        // give 39.
        val count = (14 + (amount.coerceIn(1, 500) * 0.05).toInt()).coerceIn(18, 46)
        // The seed mixes token, mode and kind, so recomposing with the same inputs rebuilds an
        // identical layout.
        val rnd = Random((if (mode == StarsGiftBurstMode.Send) 0x5EEDL else 0L) xor token xor (if (kind == ChatBurstKind.Money) 0x4D4F4E45L else 0L))
        List(count) { i ->
            val glyph = when (kind) {
                ChatBurstKind.Stars -> "★"
                // Only Money draws a boolean here, so Stars and Money consume the random sequence
                // differently, and reordering any rnd call changes every later particle.
                ChatBurstKind.Money -> if (rnd.nextBoolean()) "$" else "₽"
            }
            val color = when (kind) {
                ChatBurstKind.Stars -> when (rnd.nextInt(3)) {
                    0 -> Color(0xFFFDE68A)
                    1 -> Color(0xFFFBBF24)
                    else -> Color(0xFFF59E0B)
                }
                ChatBurstKind.Money -> when (rnd.nextInt(4)) {
                    0 -> Color(0xFF86EFAC)
                    1 -> Color(0xFF4ADE80)
                    2 -> Color(0xFF34D399)
                    else -> Color(0xFFFBBF24)
                }
            }
            when (mode) {
                StarsGiftBurstMode.Send -> {
                    // Fan out upwards around straight up.
                    val spread = (rnd.nextFloat() - 0.5f) * 1.9f
                    BurstParticle(
                        angle = (-PI / 2.0 + spread).toFloat(),
                        distFrac = 0.35f + rnd.nextFloat() * 0.55f,
                        size = 11f + rnd.nextFloat() * 20f,
                        spin = rnd.nextFloat() * 420f,
                        delay = rnd.nextFloat() * 0.18f,
                        color = color,
                        glyph = glyph,
                    )
                }
                StarsGiftBurstMode.Receive -> {
                    // Particles are spaced evenly around the circle with ±0.225 radian jitter. For
                    // count 18, particle 0 sits near 0 rad and particle 9 near PI.
                    val baseAngle = i * (2 * PI) / count + (rnd.nextDouble() - 0.5) * 0.45
                    BurstParticle(
                        angle = baseAngle.toFloat(),
                        distFrac = 0.28f + rnd.nextFloat() * 0.38f,
                        size = 10f + rnd.nextFloat() * 16f,
                        spin = rnd.nextFloat() * 360f,
                        delay = rnd.nextFloat() * 0.12f,
                        color = color,
                        glyph = glyph,
                    )
                }
            }
        }
    }
    LaunchedEffect(token) {
        progress.snapTo(0f)
        progress.animateTo(
            1f,
            animationSpec = tween(
                durationMillis = if (mode == StarsGiftBurstMode.Send) 2200 else 2000,
                easing = LinearEasing,
            ),
        )
        // This only runs if animateTo completes; a token change or leaving composition cancels the
        // coroutine first.
        onFinished()
    }
    val t = progress.value
    // Remembered without keys and mutated with colour and size before each text draw.
    val textPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
    }
    Canvas(modifier = Modifier.fillMaxSize()) {
        val cx = size.width / 2f
        val cy = size.height * when (mode) {
            StarsGiftBurstMode.Send -> 0.78f
            StarsGiftBurstMode.Receive -> 0.45f
        }
        // distFrac is a fraction of the shorter canvas side.
        val maxR = min(size.width, size.height)
        particles.forEach { p ->
            val local = ((t - p.delay) / (1f - p.delay).coerceAtLeast(0.01f)).coerceIn(0f, 1f)
            if (local <= 0f) return@forEach
            // Quadratic ease-out, so local 0.5 gives eased 0.75: fast at first, slowing at the
            // end.
            val eased = 1f - (1f - local) * (1f - local)
            val travel = p.distFrac * maxR * eased
            val x = cx + cos(p.angle) * travel
            val y = cy + sin(p.angle) * travel
            // Alpha fades in over the first 10% of local progress, then falls linearly to 0. Local
            // 0.55 gives 1 - 0.45 / 0.9 = 0.5.
            val alpha = when {
                local < 0.1f -> local / 0.1f
                else -> (1f - (local - 0.1f) / 0.9f).coerceIn(0f, 1f)
            }
            // Scale grows from 0.3 to 1.25 by local 0.12, then shrinks to 0.76 at local 1.
            val particleScale = when {
                local < 0.12f -> 0.3f + 0.95f * (local / 0.12f)
                else -> 1.2f - 0.5f * (local - 0.12f)
            }
            // The translate comes first, so rotation and scale pivot on the particle's own
            // position, and the draws below use Offset.Zero.
            withTransform({
                translate(x, y)
                rotate(p.spin * eased, Offset.Zero)
                scale(particleScale, particleScale, Offset.Zero)
            }) {
                if (kind == ChatBurstKind.Stars && p.glyph == "★") {
                    drawCircle(
                        color = p.color.copy(alpha = alpha * 0.4f),
                        radius = p.size * 1.4f,
                        center = Offset.Zero,
                    )
                    drawStarPath(p.size, p.color.copy(alpha = alpha * 0.95f))
                } else {
                    drawCircle(
                        color = p.color.copy(alpha = alpha * 0.28f),
                        radius = p.size * 1.5f,
                        center = Offset.Zero,
                    )
                    // x is centred by Align.CENTER, and y is the text baseline, set 0.7 × size
                    // below the particle origin.
                    drawContext.canvas.nativeCanvas.drawText(
                        p.glyph,
                        0f,
                        p.size * 0.7f,
                        textPaint.apply {
                            // Compose colour channels run from 0 to 1 and are scaled to 0–255 for
                            // the native Paint. Only alpha needs clamping.
                            color = android.graphics.Color.argb(
                                (alpha * 255).toInt().coerceIn(0, 255),
                                (p.color.red * 255).toInt(),
                                (p.color.green * 255).toInt(),
                                (p.color.blue * 255).toInt(),
                            )
                            textSize = p.size * 2.1f
                        },
                    )
                }
            }
        }
    }
}

private fun DrawScope.drawStarPath(radius: Float, color: Color) {
    // The outline is defined in a 24-unit box centred on (12, 12), and the scale maps it to span 2
    // × radius. Radius 12 gives scale 1.
    val scale = radius * 2f / 24f
    fun px(x: Float) = (x - 12f) * scale
    fun py(y: Float) = (y - 12f) * scale
    val path = Path().apply {
        moveTo(px(12f), py(3.4f))
        lineTo(px(14.5f), py(8.5f))
        lineTo(px(20.1f), py(9.3f))
        lineTo(px(16.1f), py(13.2f))
        lineTo(px(17.0f), py(18.8f))
        lineTo(px(12f), py(16.9f))
        lineTo(px(7.0f), py(18.8f))
        lineTo(px(7.9f), py(13.2f))
        lineTo(px(3.9f), py(9.3f))
        lineTo(px(9.5f), py(8.5f))
        close()
    }
    // The star is stroked rather than filled, and the stroke width grows with the same scale.
    drawPath(path, color, style = Stroke(width = scale * 1.85f, cap = StrokeCap.Round, join = StrokeJoin.Round))
}
