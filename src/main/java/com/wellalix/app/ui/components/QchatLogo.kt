package com.wellalix.app.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.wellalix.app.R

private val BrandBg = Color(0xFF0E1621)

/**
 * The Qchat logo mark. When [rounded] is on, the mark is clipped to a circle
 * (or a rounded rect when [glow] is on) and painted over a navy backing.
 * When [glow] is on, an animated radial halo pulses behind the mark.
 *
 * @param size edge length of the mark (center-cropped); with [glow] the outer box is 1.28 times larger.
 * @param modifier standard layout modifier applied to the outer box.
 * @param rounded clip to a circle/rounded-rect with a navy backing (off for raw mark).
 * @param glow add an animated radial halo behind the mark.
 */
@Composable
fun QchatLogo(
    size: Dp = 96.dp,
    modifier: Modifier = Modifier,
    rounded: Boolean = true,
    glow: Boolean = false,
) {
    // Held as a lambda so the plain and glowing layouts render the same mark.
    val mark: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.logo_qchat),
            contentDescription = "Qchat",
            modifier = Modifier
                .size(size)
                .then(
                    if (rounded) {
                        // With glow the corner radius is 22% of the edge, e.g. 96dp gives about
                        // 21.1dp.
                        val shape = if (glow) RoundedCornerShape(size * 0.22f) else CircleShape
                        // The backing uses the same shape as the clip, so the navy fill never
                        // shows past the mark's outline.
                        Modifier
                            .clip(shape)
                            .background(BrandBg, shape)
                    } else Modifier
                ),
            contentScale = ContentScale.Crop,
        )
    }

    // Without glow no transition is created and the outer box is sized by the mark alone.
    if (!glow) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) { mark() }
        return
    }

    // Both values share one transition and the same 4800ms reversing tween, so scale and alpha
    // peak together on a 9.6s round trip.
    val transition = rememberInfiniteTransition(label = "logoGlow")
    val haloPulse by transition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 4800),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "haloScale",
    )
    val haloAlpha by transition.animateFloat(
        initialValue = 0.55f,
        targetValue = 0.95f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 4800),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "haloAlpha",
    )

    // At 96dp the outer box is 122.88dp; at peak pulse the halo scales to about 132.7dp, past the
    // box.
    Box(modifier = modifier.size(size * 1.28f), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Read inside the layer block, so each frame updates the layer without
                    // recomposing.
                    scaleX = haloPulse
                    scaleY = haloPulse
                    alpha = haloAlpha
                }
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF2AABEE).copy(alpha = 0.55f),
                            Color(0xFF2AABEE).copy(alpha = 0.16f),
                            Color.Transparent,
                        ),
                    ),
                    shape = CircleShape,
                ),
        )
        // Placed after the halo so the mark draws on top.
        mark()
    }
}
