/*
 * Draws a brand wordmark: an optional logo sitting inside a pulsing halo, followed by text painted
 * with a linear gradient. The gradient is picked from four variants by two inputs: the connecting
 * flag, and whether the theme background counts as dark by its luminance. When the logo is shown,
 * one infinite transition drives two floats, scale and alpha. Both feed the graphics layers of two
 * stacked radial-gradient circles behind the logo. The text style is written out twice, once per
 * branch, so a style change must be made in both places.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.wellalix.app.R
import com.wellalix.app.ui.theme.brandAccent
import com.wellalix.app.ui.theme.SyneFamily

import kotlin.ranges.coerceAtLeast

/**
 * The logo size follows the font size at 1.25 dp per sp, with a floor of 26dp. At the default 28sp
 * this gives 35dp. At 16sp it gives 20dp, which is raised to 26dp.
 */
@Composable
fun QchatBrandWordmark(
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 28.sp,
    showMascot: Boolean = true,
    /** Testo del wordmark accanto alla mascotte (predefinito "chat"). */
    text: String = "chat",
    /** Stato di connessione: gradiente più trasparente e peso Bold. */
    connecting: Boolean = false,
) {
    // Logo proporzionato alla dimensione del testo, con un minimo di 26dp
    val markSize = (fontSize.value * 1.25f).dp.coerceAtLeast(26.dp)
    // Padding added around the logo for the glow. With a 35dp logo, the outer halo box is 35 +
    // 2·14 = 63dp and the core glow box is 35 + 14 = 49dp.
    val haloPad = 14.dp

    // Darkness is judged from the theme's background color with a fixed 0.45 luminance cutoff, not
    // from a system dark-mode setting. Dark backgrounds get the gradient that starts from white.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.45f

    // The connecting variants use the same colors as the idle ones but with alpha between 0.85 and
    // 0.92. Together with the Bold weight applied below, the text looks lighter while a connection
    // is in progress.
    val brush = if (connecting) {
        if (isDark) {
            Brush.linearGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.92f),
                    Color(0xFFB9E7FF).copy(alpha = 0.88f),
                    brandAccent.copy(alpha = 0.85f)
                )
            )
        } else {
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF3BB8F5).copy(alpha = 0.9f),
                    brandAccent.copy(alpha = 0.85f),
                    Color(0xFF1486C4).copy(alpha = 0.9f)
                )
            )
        }
    } else {
        if (isDark) {
            Brush.linearGradient(
                colors = listOf(
                    Color.White,
                    Color(0xFFB9E7FF),
                    brandAccent
                )
            )
        } else {
            Brush.linearGradient(
                colors = listOf(
                    Color(0xFF3BB8F5),
                    brandAccent,
                    Color(0xFF1486C4)
                )
            )
        }
    }

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The infinite transition is created only inside this branch, so no animation runs when
        // the mascot is hidden.
        if (showMascot) {
            // Animazione sottile del halo
            val infinite = rememberInfiniteTransition(label = "brandHalo")
            // The scale goes from 0.94 to 1.18 over 2600 ms and then reverses. Because of the
            // reverse mode the pulse never jumps back to its start value.
            val haloScale by infinite.animateFloat(
                initialValue = 0.94f,
                targetValue = 1.18f,
                animationSpec = infiniteRepeatable(
                    animation = tween(2600),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "haloScale"
            )
            // The alpha uses the same transition and the same duration as the scale, so the halo
            // is brightest at the same moment it is largest.
            val haloAlpha by infinite.animateFloat(
                initialValue = 0.50f,
                targetValue = 1.0f,
                animationSpec = infiniteRepeatable(
                    animation = tween(2600),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "haloAlpha"
            )

            // Halo che respira lentamente dietro il logo Q
            Box(
                modifier = Modifier.size(markSize + haloPad * 2),
                contentAlignment = Alignment.Center
            ) {
                // Outer soft ring
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Scaling inside graphicsLayer changes only how the circle is drawn,
                            // not its layout size. At 1.18 the ring draws past its box without
                            // moving the text beside it.
                            scaleX = haloScale
                            scaleY = haloScale
                            // The outer ring is capped at 85% of the animated alpha, so its
                            // opacity ranges from 0.425 to 0.85.
                            alpha = haloAlpha * 0.85f
                        }
                        .background(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    Color(0xFF2AABEE).copy(alpha = 0.42f),
                                    Color(0xFF2AABEE).copy(alpha = 0.18f),
                                    Color(0xFF2AABEE).copy(alpha = 0.05f),
                                    Color.Transparent
                                )
                            ),
                            shape = CircleShape
                        )
                )
                // Core glow
                Box(
                    modifier = Modifier
                        .size(markSize + haloPad)
                        .graphicsLayer {
                            // The core moves at half the amplitude of the outer ring, offset to
                            // start at 0.92. When haloScale is 0.94 the core scale is 0.92, and
                            // when haloScale is 1.18 it is 0.92 + 0.24·0.5 = 1.04.
                            scaleX = 0.92f + (haloScale - 0.94f) * 0.5f
                            scaleY = 0.92f + (haloScale - 0.94f) * 0.5f
                            alpha = haloAlpha
                        }
                        .background(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    Color(0xFF7DD3FC).copy(alpha = 0.35f),
                                    Color(0xFF2AABEE).copy(alpha = 0.22f),
                                    Color.Transparent
                                )
                            ),
                            shape = CircleShape
                        )
                )
                // Logo centrato nel halo
                Image(
                    painter = painterResource(R.drawable.logo_qchat_mark),
                    contentDescription = "Qchat",
                    modifier = Modifier.size(markSize),
                    contentScale = ContentScale.Fit,
                )
            }
            // Display: spaziatura stretta tra le lettere (letterSpacing negativo in em).
            // Tutto lo stile, gradiente compreso, passa al costruttore di TextStyle.
            Text(
                text = text,
                style = TextStyle(
                    brush = brush,
                    fontSize = fontSize,
                    fontWeight = if (connecting) FontWeight.Bold else FontWeight.ExtraBold,
                    fontFamily = SyneFamily,
                    letterSpacing = (-0.045).em,
                ),
                modifier = Modifier.offset(x = (-5).dp)
            )
        } else {
            // This is the same style as the mascot branch, but without the -5dp offset. In the
            // mascot branch that offset pulls the text into the halo's transparent padding.
            Text(
                text = text,
                style = TextStyle(
                    brush = brush,
                    fontSize = fontSize,
                    fontWeight = if (connecting) FontWeight.Bold else FontWeight.ExtraBold,
                    fontFamily = SyneFamily,
                    letterSpacing = (-0.045).em,
                )
            )
        }
    }
}
