/*
 * Builds a bottom sheet hosted in a Dialog that can be dragged down to dismiss, plus two button
 * styles to place inside it. All colors switch on isQchatLightTheme(). GlassCapsuleSheet keeps one
 * Animatable vertical offset. Drags on the handle and title area move it. On release it either
 * slides fully out and then calls onDismiss, or springs back to zero. The scrim darkness, the
 * sheet's alpha and its scale are all derived from that same offset. The three qchatGlassPill
 * helpers supply the sheet's fill, sheen and edge. GlassSheetAction derives its own colors from
 * its flags.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.wellalix.app.ui.theme.brandAccent

import kotlinx.coroutines.launch

/**
 * Base fill of the sheet, drawn beneath the shine gradient: translucent white in the light theme,
 * a translucent dark tone otherwise.
 */
@Composable
fun qchatGlassPillBg(): Color = if (isQchatLightTheme()) {
    Color.White.copy(alpha = 0.40f)
} else {
    Color(0xFF17212B).copy(alpha = 0.32f)
}

/**
 * Top-to-bottom sheen that fades to transparent, much stronger in the light theme (0.45 versus
 * 0.12 alpha).
 */
@Composable
fun qchatGlassPillShine(): Brush = if (isQchatLightTheme()) {
    Brush.verticalGradient(
        colors = listOf(
            Color.White.copy(alpha = 0.45f),
            Color.Transparent,
        ),
    )
} else {
    Brush.verticalGradient(
        colors = listOf(
            Color.White.copy(alpha = 0.12f),
            Color.Transparent,
        ),
    )
}

/**
 * Hairline edge color of the sheet; stays white in both themes and only its alpha changes.
 */
@Composable
fun qchatGlassPillStroke(): Color = if (isQchatLightTheme()) {
    Color.White.copy(alpha = 0.65f)
} else {
    Color.White.copy(alpha = 0.18f)
}

/**
 * Only the handle and title strip responds to drags, so scrolling or tapping inside content does
 * not move the sheet.
 */
@Composable
fun GlassCapsuleSheet(
    onDismiss: () -> Unit,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(28.dp)
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Offset in pixels: 0 is the resting position and positive values push the sheet down. It is
    // remembered so it survives recomposition during a drag.
    val offsetY = remember { Animatable(0f) }
    // Release threshold: a drag that ends beyond 112dp dismisses. At density 2.0 this is 224px.
    val dismissPx = with(density) { 112.dp.toPx() }

    // animateTo suspends until the slide to 420dp below rest finishes, so onDismiss runs only
    // after the sheet has left view.
    fun finishDismiss() {
        scope.launch {
            offsetY.animateTo(
                with(density) { 420.dp.toPx() },
                spring(dampingRatio = 0.9f, stiffness = 500f),
            )
            onDismiss()
        }
    }
    // Returns the sheet to rest with a slightly bouncier, stiffer spring than the dismiss slide.
    fun snapBack() {
        scope.launch {
            offsetY.animateTo(0f, spring(dampingRatio = 0.85f, stiffness = 700f))
        }
    }

    // Back presses and other system dismiss requests call onDismiss directly, without the
    // slide-out animation. usePlatformDefaultWidth = false lets the sheet span the full window
    // width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = true,
        ),
    ) {
        // Reading offsetY.value here recomposes the dialog content on every drag frame, so the
        // scrim alpha tracks the finger.
        val drag = offsetY.value
        // Alpha is 0.38 at rest and reaches 0 at 2.2 times the threshold. Example with dismissPx =
        // 224: a drag of 224 gives 224/492.8 ≈ 0.455, so (1 - 0.455) × 0.38 ≈ 0.21.
        val scrimAlpha = (1f - (drag / (dismissPx * 2.2f)).coerceIn(0f, 1f)) * 0.38f

        Box(modifier = Modifier.fillMaxSize()) {
            // Full-screen scrim. A tap runs the same animated dismissal as a long drag, and
            // indication = null suppresses the ripple.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = scrimAlpha))
                    .clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() },
                    ) { finishDismiss() },
            )

            // The lambda forms of offset and graphicsLayer read the offset in layout and draw, so
            // moving the sheet does not require remeasuring it.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .offset { IntOffset(0, offsetY.value.toInt()) }
                    .graphicsLayer {
                        // Fade falls from 1 at rest to a floor of 0.65 at 2.8 times the threshold.
                        // Scale goes from 1 down to 0.99475. Example with drag = dismissPx: 1 -
                        // 1/2.8 ≈ 0.643, so fade ≈ 0.643 × 0.35 + 0.65 ≈ 0.875 and scale ≈ 0.998.
                        val fade = (1f - (offsetY.value / (dismissPx * 2.8f)).coerceIn(0f, 1f)) * 0.35f + 0.65f
                        alpha = fade
                        scaleX = 0.985f + fade * 0.015f
                        scaleY = 0.985f + fade * 0.015f
                    }
                    .shadow(
                        elevation = 16.dp,
                        shape = shape,
                        clip = false,
                        ambientColor = Color.Black.copy(alpha = 0.28f),
                        spotColor = Color.Black.copy(alpha = 0.32f),
                    )
                    .clip(shape)
                    .background(qchatGlassPillBg(), shape)
                    .background(qchatGlassPillShine(), shape)
                    .border(0.5.dp, qchatGlassPillStroke(), shape)
                    // Taps on empty sheet areas stay on the sheet instead of reaching the scrim.
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(bottom = 12.dp),
            ) {
                // Drag zone containing the handle and the optional title. It is a sibling above
                // content, not a wrapper around it.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .pointerInput(Unit) {
                            // Each delta is consumed so parents do not also react. Release past
                            // dismissPx (strictly greater) slides the sheet out. A shorter release
                            // or a cancelled gesture springs it back.
                            detectVerticalDragGestures(
                                onVerticalDrag = { change, dragAmount ->
                                    change.consume()
                                    scope.launch {
                                        // The offset is clamped at 0, so an upward drag cannot
                                        // lift the sheet above its resting place. snapTo follows
                                        // the finger with no animation.
                                        val next = (offsetY.value + dragAmount).coerceAtLeast(0f)
                                        offsetY.snapTo(next)
                                    }
                                },
                                onDragEnd = {
                                    if (offsetY.value > dismissPx) finishDismiss() else snapBack()
                                },
                                onDragCancel = { snapBack() },
                            )
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Grab handle: a 40×5dp rounded bar tinted with the theme's onSurface color.
                    Box(
                        Modifier
                            .padding(top = 10.dp, bottom = 6.dp)
                            .size(width = 40.dp, height = 5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.28f)),
                    )
                    // The title row is omitted for null, empty or whitespace-only titles.
                    if (!title.isNullOrBlank()) {
                        Text(
                            text = title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 6.dp),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // Runs in the outer Column's scope, below the drag zone, and inherits the sheet's
                // 12dp bottom padding.
                content()
            }
        }
    }
}

/**
 * Round colored icon button with a caption beneath it. The clip, click target and ripple cover
 * both the circle and the label. The label also serves as the icon's contentDescription.
 */
@Composable
fun GlassBubbleAction(
    label: String,
    icon: ImageVector,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The shadow is tinted with the button's own color, so it reads as a glow rather than a
        // gray drop shadow.
        Box(
            modifier = Modifier
                .size(56.dp)
                .shadow(
                    elevation = 6.dp,
                    shape = CircleShape,
                    ambientColor = color.copy(alpha = 0.35f),
                    spotColor = color.copy(alpha = 0.4f),
                )
                .clip(CircleShape)
                .background(color),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.size(26.dp),
                tint = Color.White,
            )
        }
        // Fixed 8dp gap between the circle and the caption.
        Spacer(Modifier.size(8.dp))
        // Captions wrap to at most two lines at 11sp.
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.88f),
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
            maxLines = 2,
        )
    }
}

/**
 * Full-width rounded button. Its background, border and text color depend on the flags and the
 * theme.
 */
@Composable
fun GlassSheetAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    cancel: Boolean = false,
    accent: Boolean = false,
) {
    val light = isQchatLightTheme()
    // Flags are checked in order danger, accent, cancel, so danger wins when several are set.
    // Example: danger = true and accent = true gives the red tint.
    val bg = when {
        danger && light -> Color(0xFFFF6B7A).copy(alpha = 0.14f)
        danger -> Color(0xFFFF6B7A).copy(alpha = 0.18f)
        accent && light -> brandAccent.copy(alpha = 0.16f)
        accent -> brandAccent.copy(alpha = 0.18f)
        cancel && light -> Color.White.copy(alpha = 0.42f)
        cancel -> Color.White.copy(alpha = 0.08f)
        light -> Color.White.copy(alpha = 0.50f)
        else -> Color.White.copy(alpha = 0.10f)
    }
    // There is no cancel case here, so a cancel button gets the same neutral white border as a
    // plain one.
    val border = when {
        danger && light -> Color(0xFFFF6B7A).copy(alpha = 0.35f)
        danger -> Color(0xFFFF6B7A).copy(alpha = 0.42f)
        accent && light -> brandAccent.copy(alpha = 0.42f)
        accent -> brandAccent.copy(alpha = 0.38f)
        light -> Color.White.copy(alpha = 0.70f)
        else -> Color.White.copy(alpha = 0.18f)
    }
    // Three stops give a bright top edge, a clear middle and a faint bottom rim.
    val shine = Brush.verticalGradient(
        colors = listOf(
            Color.White.copy(alpha = if (light) 0.48f else 0.16f),
            Color.Transparent,
            Color.White.copy(alpha = if (light) 0.10f else 0.05f),
        ),
    )
    // Text color uses the same danger, accent, cancel priority as the background.
    val textColor = when {
        danger -> if (light) Color(0xFFD32F2F) else Color(0xFFFF6B7A)
        accent -> brandAccent
        cancel -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f)
        else -> MaterialTheme.colorScheme.onSurface
    }
    val shape = RoundedCornerShape(18.dp)
    // The shadow comes before clip with clip = false, so it is not cut off. clickable sits after
    // clip, so the ripple stays inside the rounded shape. The inner padding follows clickable, so
    // the whole pill is tappable.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .shadow(
                elevation = if (danger) 8.dp else 4.dp,
                shape = shape,
                clip = false,
                ambientColor = if (danger) Color(0xFFFF6B7A).copy(alpha = 0.22f) else Color.Black.copy(alpha = 0.18f),
                spotColor = if (danger) Color(0xFFFF6B7A).copy(alpha = 0.28f) else Color.Black.copy(alpha = 0.2f),
            )
            .clip(shape)
            .background(bg, shape)
            .background(shine, shape)
            .border(0.5.dp, border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Label is centered at 16sp SemiBold with no line limit.
        Text(
            label,
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}
