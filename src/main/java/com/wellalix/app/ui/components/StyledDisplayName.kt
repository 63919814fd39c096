/*
 * Draws a user's display name, coloured and decorated according to a name-colour id and a
 * name-plate id. The main composable first settles the text colour from the profile colour, then
 * the plate's own colour, then the caller's colour, and may lighten it. It then takes one of two
 * paths: an illustrated plate image stretched behind the text, or a plain Text wrapped in one
 * plate modifier. The private helpers each start an infinite transition and draw an animated frame
 * behind the content. The spin and animated helpers also inset the content, clip it to a pill and
 * fill it with a translucent dark background.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.theme.ProfileStyle

/**
 * nameColor and namePlate default to the user's values only when omitted, so an explicit null
 * still disables them even with a user present.
 */
@Composable
fun StyledDisplayName(
    text: String,
    modifier: Modifier = Modifier,
    user: UserDto? = null,
    nameColor: String? = user?.nameColor,
    namePlate: String? = user?.namePlate,
    fontWeight: FontWeight = FontWeight.SemiBold,
    fontSize: TextUnit = TextUnit.Unspecified,
    maxLines: Int = 1,
    color: Color = MaterialTheme.colorScheme.onSurface,
    preferLightText: Boolean = false,
    headerPlate: Boolean = false,
    animatePlate: Boolean = true,
    illustratedPlatePreview: Boolean = true
) {
    val profileColor = ProfileStyle.colorFor(nameColor)
    // This is a fallback text colour per plate id, used only when ProfileStyle gives no profile
    // colour; unknown or null ids give null so the chain below moves on.
    val plateColor = when (namePlate) {
        "hairdresser" -> Color(0xFF9A3412)
        "comic_ink", "ribbon", "gold", "comic_dots" -> Color(0xFF1A1A1A)
        "barber", "cigar" -> Color(0xFFFDE68A)
        "bubble" -> Color(0xFF0E7490)
        "thunder" -> Color(0xFFC084FC)
        "doctor", "qubi_glow", "qubi" -> Color(0xFF0F766E)
        "hearts", "plasma", "ticket", "vortex", "aura", "halo", "neon",
        "comet", "pixel", "spark", "rainbow", "stardust" -> Color(0xFFF8FAFC)
        "barista" -> Color(0xFF78350F)
        "auto" -> Color(0xFFE2E8F0)
        "bolt", "storm" -> Color(0xFF22D3EE)
        "capo" -> Color(0xFFB45309)
        "mist" -> Color(0xFF4338CA)
        "noir" -> Color(0xFFE5E5E5)
        "cloud" -> Color(0xFF2563EB)
        "nails" -> Color(0xFF9D174D)
        "comic_panel" -> Color(0xFF0C4A6E)
        "comic_speed" -> Color(0xFFFFE628)
        "comic_boom" -> Color(0xFF7F1D1D)
        "comic_hero" -> Color(0xFFFFF7ED)
        else -> null
    }
    // For example, with no profile colour and plate "bubble" the plate colour wins; with neither,
    // the caller's color is used.
    val baseColor = profileColor ?: plateColor ?: color
    // Relative luminance; dark colours switch to white when light text is preferred.
    val luminance = 0.2126f * baseColor.red + 0.7152f * baseColor.green + 0.0722f * baseColor.blue
    // Worked case: channels 0.5/0.5/0.5 give luminance 0.5, below 0.62, so white is used when
    // preferLightText is set; pure white gives 1.0 and stays as is.
    val textColor = if (preferLightText && luminance < 0.62f) Color.White else baseColor
    // With a plate, the content hugs the text width instead of filling the width it is offered, so
    // the plate frames only the name.
    val contentModifier = if (namePlate.isNullOrBlank()) Modifier else Modifier.wrapContentWidth(Alignment.Start)

    val illustPlate = ProfileStyle.illustratedPlateRes(namePlate)
    // Illustrated plates with the preview turned off fall through to the Text path below.
    if (illustPlate != null && illustratedPlatePreview) {
        val plateHeight = if (headerPlate) 28.dp else 30.dp
        val padH = if (headerPlate) 12.dp else 14.dp
        val padV = if (headerPlate) 4.dp else 5.dp
        // The chase frame is added only when animation is on and ContourFrameFx accepts this
        // plate; otherwise the image alone forms the plate.
        val fxModifier = if (animatePlate && ContourFrameFx.supportsPlate(namePlate)) {
            illustratedPlateFxModifier(namePlate)
        } else {
            Modifier
        }
        // The caller's modifier comes first, so its size limits apply before the plate's minimum
        // height and the frame drawn behind.
        Box(
            modifier = modifier
                .then(contentModifier)
                .heightIn(min = plateHeight)
                .defaultMinSize(minHeight = plateHeight)
                .then(fxModifier),
            contentAlignment = Alignment.Center
        ) {
            // matchParentSize makes the image take the Box size set by the Text and padding;
            // FillBounds then stretches it to that size without keeping its aspect ratio.
            Image(
                painter = painterResource(illustPlate),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.FillBounds
            )
            // Wrapping is allowed only when more than one line is permitted, unlike the Text path,
            // which never wraps.
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = padH, vertical = padV),
                color = textColor,
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
                softWrap = maxLines > 1
            )
        }
    } else {
        Text(
            text = text,
            modifier = modifier
                .then(contentModifier)
                .then(
                    when {
                        // The order matters: a disabled animation beats every other case, and
                        // preferLightText picks the call-plate look even for spinning or animated
                        // plates.
                        !animatePlate -> ProfileStyle.plateModifier(namePlate)
                        preferLightText -> ProfileStyle.callPlateModifier(namePlate)
                        // Spin is checked before animation, so a plate that passes both checks
                        // spins.
                        ProfileStyle.isSpinPlate(namePlate) -> spinNamePlateModifier(namePlate)
                        ProfileStyle.isAnimatedPlate(namePlate) -> animatedNamePlateModifier(namePlate)
                        else -> ProfileStyle.plateModifier(namePlate)
                    }
                ),
            color = textColor,
            fontSize = fontSize,
            fontWeight = fontWeight,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}

/**
 * Only the frame is drawn here, with no padding or background, because the plate image already
 * fills the Box.
 */
@Composable
private fun illustratedPlateFxModifier(plateId: String?): Modifier {
    // A blank id returns before any transition is created, so nothing animates.
    if (plateId.isNullOrBlank()) return Modifier
    // Plate ids not listed take 1800 ms per chase cycle.
    val chaseMs = when (plateId) {
        "spark" -> 1900
        "bolt" -> 1500
        "hearts" -> 1400
        "plasma" -> 2200
        "aura" -> 3000
        else -> 1800
    }
    val transition = rememberInfiniteTransition(label = "illustPlate")
    val chase by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(chaseMs, easing = LinearEasing), RepeatMode.Restart), label = "illustPlateChase")
    // The pulse cycle is fixed at 1500 ms for every plate; both values run from 0 to 1 and restart
    // linearly.
    val pulse by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Restart), label = "illustPlatePulse")
    return Modifier.drawBehind {
        val framePx = 2.5.dp.toPx()
        // Half the smaller side gives fully rounded ends; a 30 dp tall plate gets a 15 dp radius.
        val corner = size.minDimension / 2f
        with(ContourFrameFx) {
            drawRoundRectEffect(this@drawBehind, plateId, chase, pulse, corner, framePx)
        }
    }
}

@Composable
private fun animatedNamePlateModifier(namePlate: String?): Modifier {
    if (namePlate.isNullOrBlank()) return Modifier
    val chaseMs = when (namePlate) {
        "hearts" -> 1400
        "plasma" -> 2200
        "aura" -> 3000
        "bolt" -> 1500
        "spark" -> 1900
        else -> 1800
    }
    // Each call site owns its own transition, so every displayed name animates on its own.
    val transition = rememberInfiniteTransition(label = "namePlate")
    val chase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = chaseMs, easing = LinearEasing), RepeatMode.Restart),
        label = "plateChase"
    )
    val pulse by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1500, easing = LinearEasing), RepeatMode.Restart),
        label = "platePulse"
    )
    // drawBehind comes first, so the frame covers the outer bounds. The 2.5 dp padding then keeps
    // the dark fill inside the frame line, and the 999 dp shape clamps to a full pill.
    return Modifier
        .drawBehind {
            val framePx = 2.75.dp.toPx()
            val corner = size.minDimension / 2f
            with(ContourFrameFx) {
                drawRoundRectEffect(this@drawBehind, namePlate, chase, pulse, corner, framePx)
            }
        }
        .padding(2.5.dp)
        .clip(RoundedCornerShape(999.dp))
        .background(Color(0xFF0E1621).copy(alpha = 0.82f))
        .padding(horizontal = 10.dp, vertical = 7.dp)
}

@Composable
private fun spinNamePlateModifier(namePlate: String?): Modifier {
    if (namePlate.isNullOrBlank()) return Modifier
    // Without a gradient brush the plate stays static and no transition is started.
    val brush = ProfileStyle.frameBrush(namePlate) as? ShaderBrush ?: return ProfileStyle.plateModifier(namePlate)
    // Ids not listed spin once every 2600 ms.
    val spinMs = when (namePlate) {
        "vortex" -> 2300
        "halo" -> 3200
        "comet" -> 2400
        "rainbow" -> 2800
        "stardust" -> 2100
        else -> 2600
    }
    val transition = rememberInfiniteTransition(label = "namePlateSpin")
    val spin by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = spinMs, easing = LinearEasing), RepeatMode.Restart),
        label = "plateSpin"
    )
    return Modifier
        .drawBehind {
            val strokePx = 2.75.dp.toPx()
            val half = strokePx / 2f
            // Spin runs from 0 to 1, so 0.25 turns the gradient by 90 degrees.
            val alignedPhase = spin * 360f
            // Only the gradient turns: the rotation goes into the shader, so the pill outline
            // stays on the text bounds.
            val turningBrush = object : ShaderBrush() {
                // A new brush is built on each draw; it takes the base shader for the current size
                // and rotates it about its centre.
                override fun createShader(size: Size): Shader = brush.createShader(size).apply {
                    setLocalMatrix(android.graphics.Matrix().apply { setRotate(alignedPhase, size.width / 2f, size.height / 2f) })
                }
            }
            // The stroke rectangle is inset by half the stroke so the line stays inside the
            // bounds. At 2x density the stroke is 5.5 px, so a 100×40 px area gets a 94.5×34.5 px
            // rectangle at 2.75 px. The 1 px floor keeps the size positive on tiny layouts.
            drawRoundRect(
                brush = turningBrush,
                topLeft = Offset(half, half),
                size = Size(
                    width = (size.width - strokePx).coerceAtLeast(1f),
                    height = (size.height - strokePx).coerceAtLeast(1f)
                ),
                cornerRadius = CornerRadius(size.minDimension / 2f),
                style = Stroke(width = strokePx)
            )
        }
        .padding(2.5.dp)
        .clip(RoundedCornerShape(999.dp))
        .background(Color(0xFF0E1621).copy(alpha = 0.82f))
        .padding(horizontal = 10.dp, vertical = 7.dp)
}
