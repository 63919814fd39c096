/*
 * Draws a round play/pause button whose glyph is painted on a Canvas rather than taken from an
 * icon or text. The outer Box clips to a circle, fills it with a radial gradient made from the
 * accent colour, sets semantics and handles clicks. Inside, a Canvas at 55% of the button size
 * draws one of three glyphs: a spinning arc when loading, two bars when playing, or a triangle
 * otherwise. Loading always takes priority over playing, both for the glyph and for the default
 * description.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.theme.brandAccent

/**
 * Круглая кнопка play/pause с радиальным градиентом из [accent]. При [loading]
 * отображается кольцо-спиннер вместо иконки.
 *
 * [contentDescription] нужен скринридерам, т.к. глиф play/pause рисуется вручную, а не
 * берётся из текста.
 */
@Composable
fun MediaPlayPauseButton(
    playing: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    accent: Color = brandAccent,
    iconColor: Color = Color.White,
    loading: Boolean = false,
    enabled: Boolean = true,
    contentDescription: String? = null,
) {
    // The transition is created on every call, whatever the state, but only the loading branch
    // reads the angle.
    val spinTransition = rememberInfiniteTransition(label = "playSpin")
    // The angle runs linearly from 0 to 360 in 900 ms and then restarts, about 0.4° per ms, so at
    // 450 ms the arc starts at 180°.
    val spin by spinTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "playSpinAng",
    )

    // No centre or radius is given, so the gradient is centred on the box; it runs from 95% alpha
    // at the centre to 72% at the rim.
    val gradient = Brush.radialGradient(
        colors = listOf(accent.copy(alpha = 0.95f), accent.copy(alpha = 0.72f)),
    )
    // A description passed by the caller always wins. Otherwise loading is checked before playing,
    // so loading and playing together announce "Загрузка".
    val description = contentDescription
        ?: when {
            loading -> "Загрузка"
            playing -> "Пауза"
            else -> "Слушать"
        }

    // Clip comes before background and clickable, so the gradient and the click indication stay
    // inside the circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(gradient)
            .semantics {
                // Глиф рисуется на Canvas, поэтому описание и роль кнопки задаются явно.
                this.contentDescription = description
                role = Role.Button
            }
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // With the default 40 dp, the glyph area is 22 dp square.
        Canvas(modifier = Modifier.size(size * 0.55f)) {
            val w = this.size.width
            val h = this.size.height
            when {
                // The arc uses the full canvas rect and a stroke of 14% of its width, so half of
                // the stroke (7%) falls outside that rect.
                loading -> {
                    // Кольцо-спиннер: вращающаяся дуга ~270°
                    drawArc(
                        color = iconColor.copy(alpha = 0.9f),
                        startAngle = spin,
                        sweepAngle = 270f,
                        useCenter = false,
                        size = Size(w, h),
                        style = Stroke(width = w * 0.14f),
                    )
                }
                // For w = h = 100: barW = 22, barH = 72, top = 14 and gap = 16. The bars span x
                // 20–42 and 58–80, which centres them on 50.
                playing -> {
                    val barW = w * 0.22f
                    val barH = h * 0.72f
                    val top = (h - barH) / 2f
                    val leftStart = w * 0.5f - (w * 0.16f / 2f) - barW
                    val rightStart = w * 0.5f + (w * 0.16f / 2f)
                    // The corner radius is 35% of the bar width, which is 7.7 at w = 100.
                    drawRoundRect(
                        color = iconColor,
                        topLeft = Offset(leftStart, top),
                        size = Size(barW, barH),
                        cornerRadius = CornerRadius(barW * 0.35f, barW * 0.35f),
                    )
                    drawRoundRect(
                        color = iconColor,
                        topLeft = Offset(rightStart, top),
                        size = Size(barW, barH),
                        cornerRadius = CornerRadius(barW * 0.35f, barW * 0.35f),
                    )
                }
                else -> {
                    // At 100×100 the vertices are (32,18), (32,82) and (86,50). The centroid is at
                    // (50,50), so the triangle looks centred even though its box is not.
                    val path = Path().apply {
                        moveTo(w * 0.32f, h * 0.18f)
                        lineTo(w * 0.32f, h * 0.82f)
                        lineTo(w * 0.86f, h * 0.5f)
                        close()
                    }
                    drawPath(path, color = iconColor)
                }
            }
        }
    }
}
