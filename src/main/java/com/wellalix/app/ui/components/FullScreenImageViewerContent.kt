/*
 * Shows a full-screen photo, or a letter avatar when there is no photo, over a dark scrim that the
 * user can dismiss. The shared dismissY Animatable drives everything: the content box is offset by
 * it and scaled from it, and each way of closing animates it to a target before calling onDismiss.
 * The scale state, written by the zoomable image, blocks the dismiss gestures while the photo is
 * zoomed past 1.05. Inside the content box sit the close and save buttons, the caption, and the
 * save overlay.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.media.MediaSaveGlassOverlay

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Содержимое полноэкранного просмотра фото. */
@Composable
private fun FullScreenImageViewerContent(
    scrimAlpha: Float,
    scale: MutableFloatState,
    scope: CoroutineScope,
    dismissY: Animatable<Float, AnimationVector1D>,
    density: Density,
    onDismiss: () -> Unit,
    dismissPx: Float,
    caption: String?,
    hasPhoto: Boolean,
    imageUrl: String?,
    placeholderColors: List<Color>,
    colorIndex: Int,
    allowSave: Boolean,
    onSave: (() -> Unit)?,
    name: String,
) {
    // Затемнение фона, не прозрачнее 0,55.
    val bgAlpha = scrimAlpha.coerceIn(0.55f, 1.0f)
    // Scrim layer: it is emitted first, so the content Box that follows is drawn above it; both
    // fill the caller's parent.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = bgAlpha))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // Тап по затемнению закрывает просмотр с анимацией, пока фото не увеличено.
                if (scale.floatValue > 1.05f) return@clickable
                // The animation and onDismiss run in order in one coroutine; if another animateTo
                // on dismissY interrupts this one, animateTo throws CancellationException and
                // onDismiss is skipped.
                scope.launch {
                    dismissY.animateTo(
                        targetValue = resolveDismissTargetYPx(
                            dismissY.value,
                            density.density
                        ),
                        animationSpec = spring(
                            dampingRatio = MediaViewerMotion.SettleDamping,
                            stiffness = MediaViewerMotion.SettleStiffness,
                            visibilityThreshold = 1f
                        )
                    )
                    onDismiss()
                }
            }
    )
    // The lambda forms of offset and graphicsLayer read dismissY.value during layout and drawing,
    // so each animation frame moves and scales the content without recomposing this function.
    Box(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
            .offset { IntOffset(0, dismissY.value.roundToInt()) }
            .graphicsLayer {
                // Масштаб фото зависит от того, насколько далеко оно смахнуто.
                val raw = abs(dismissY.value)
                val rubber = com.wellalix.app.ui.theme.dismissViewerRubberBandValue(
                    raw,
                    dismissPx * 0.75f
                )
                // s blends two scale curves by mix: with mix 0 it equals preSwipeScale, with mix 1
                // it equals swipeScale, and at mix 0.5 it is their midpoint. preSwipeScale is
                // computed from the rubber-banded distance (capped against dismissPx * 0.75f) and
                // swipeScale from the signed raw offset.
                val preSwipeScale = com.wellalix.app.ui.theme.MediaViewerDismissToSwipeScaleRatio *
                    abs(
                        RemoteAvatarViewerLayout.fullContentScaleAtDismissProgress(
                            rubber,
                            dismissPx,
                            com.wellalix.app.ui.theme.InitialAvatarViewerScale
                        )
                    )
                val swipeScale = RemoteAvatarViewerLayout.fullContentScaleAtDismissProgress(
                    dismissY.value,
                    dismissPx,
                    com.wellalix.app.ui.theme.InitialAvatarViewerScale
                )
                // Example: with dismissPx 1000 and dismissY 210, the input is 210 / 420 = 0.5; any
                // offset of 420 or more gives 1 before the rubber-band call.
                val mix = com.wellalix.app.ui.theme.dismissViewerRubberBandValue(
                    (abs(dismissY.value) / (dismissPx * 0.42f)).coerceIn(0f, 1f)
                )
                val s = preSwipeScale + (swipeScale - preSwipeScale) * mix
                scaleX = s
                scaleY = s
            },
        contentAlignment = Alignment.Center
    ) {
        // caption cannot be smart-cast through this val, so later uses still need orEmpty().
        val hasRealCaption = !caption.isNullOrBlank() &&
            caption != "Фото"
        // Режим подписи; тап по фото переключает его.
        val captionVisible = remember { mutableIntStateOf(0) }
        // pointerInput is keyed on Unit, so its coroutine is never restarted; it reads zoom
        // through this updated state, not through a value captured at its first composition.
        val scaleState = rememberUpdatedState(scale.floatValue)
        Box(
            Modifier
                .fillMaxSize()
                // Свайп фото вверх/вниз закрывает просмотр (не по горизонтали).
                .pointerInput(Unit) {
                    // These totals live for the whole pointerInput coroutine, not one gesture,
                    // which is why onDragStart and onDragCancel reset all four.
                    var totalDx = 0f
                    var totalDy = 0f
                    var drag = false
                    var mult = false
                    detectDragGestures(
                        onDragStart = {
                            totalDx = 0f
                            totalDy = 0f
                            drag = false
                            mult = false
                        },
                        onDragEnd = {
                            if (mult || scaleState.value > 1.05f) return@detectDragGestures
                            val th = dismissPx
                            if (abs(totalDy) < abs(totalDx) * 1.05f) return@detectDragGestures
                            if (abs(totalDy) >= th * 0.72f && abs(totalDy) > 56f) {
                                // Reached only when the drag is mostly vertical (|dy| at least
                                // 1.05 × |dx|) and long enough. Example: dismissPx 400 needs |dy|
                                // ≥ 288; dismissPx 60 gives 43.2, so the 56 px floor decides. The
                                // velocity argument is fixed at 0f, so the call receives only the
                                // drag totals and dismissPx as motion input.
                                when (val d = classifyViewerSwipeDismissWithVelocity(
                                    totalDx = totalDx,
                                    totalDy = totalDy,
                                    dragDistancePx = dismissPx,
                                    velocityMajorAxisPxPerSec = 0f,
                                    velocityToleranceFixed = density.resolveViewerDismissVelocityThreshold()
                                )) {
                                    // No dismiss: dismissY is left where the drag put it.
                                    ViewerSwipeDismiss.None -> return@detectDragGestures
                                    else -> {
                                        scope.launch {
                                            // The target comes from the classified direction, the
                                            // threshold, the current offset, and the close-gesture
                                            // velocity scaled by the screen density; onDismiss
                                            // follows only if the spring finishes.
                                            dismissY.animateTo(
                                                targetValue = resolveSwipeDismissTargetYPx(
                                                    d, th, dismissY.value,
                                                    com.wellalix.app.ui.theme.resolveViewerCloseGestureVelocity() *
                                                        density.density
                                                ),
                                                animationSpec = spring(
                                                    dampingRatio = MediaViewerMotion.CloseDamping,
                                                    stiffness = MediaViewerMotion.CloseStiffness,
                                                    visibilityThreshold = 1f
                                                )
                                            )
                                            onDismiss()
                                        }
                                    }
                                }
                            } else {
                                // A vertical drag that falls short of the threshold springs the
                                // photo back to offset 0 with the settle spring.
                                scope.launch {
                                    dismissY.animateTo(
                                        targetValue = 0f,
                                        animationSpec = spring(
                                            dampingRatio = MediaViewerMotion.SettleDamping,
                                            stiffness = MediaViewerMotion.SettleStiffness,
                                            visibilityThreshold = 1f
                                        )
                                    )
                                }
                            }
                        },
                        onDrag = { change, dragAmount ->
                            if (scaleState.value > 1.05f) return@detectDragGestures
                            if (change.pressed && !change.isConsumed && change.positionChange() != androidx.compose.ui.geometry.Offset.Zero) {
                                // drag becomes true on the first pressed, unconsumed move and
                                // stays true until the next start or cancel.
                                drag = true
                            }
                            if (drag && !mult) {
                                // dragAmount is summed per axis, so totalDx and totalDy hold the
                                // net movement since the gesture started.
                                totalDx += dragAmount.x
                                totalDy += dragAmount.y
                                // Once the horizontal axis reaches half of dismissPx and exceeds
                                // the vertical one, the totals stop accumulating and mult is set.
                                // After that, onDragEnd treats the gesture as not a swipe.
                                if (abs(totalDx) >= dismissPx * 0.5f && abs(totalDx) > abs(totalDy)) {
                                    // Example: with dismissPx 400, a drag of dx 210 and dy 80 sets
                                    // mult, and onDragEnd then returns at once.
                                    mult = true // больше не свайп
                                }
                            }
                        },
                        onDragCancel = {
                            totalDx = 0f
                            totalDy = 0f
                            drag = false
                            mult = false
                        }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // onZoom writes the shared scale, which both the scrim tap and the swipe handlers
            // check against 1.05. The tap callback is passed only when there is a real caption, so
            // without one the photo has no tap action.
            if (hasPhoto) {
                ZoomableAsyncImage(
                    imageUrl,
                    "Фото",
                    Modifier.fillMaxSize(),
                    ContentScale.Fit,
                    true,
                    { scale.floatValue = it },
                    null,
                    if (hasRealCaption) ({
                        // Toggles the mode between 0 and 1; any other value also goes to 0.
                        captionVisible.intValue = if (captionVisible.intValue == 0) 1 else 0
                    }) else null
                )
            } else {
                // Нет фото — крупный инициал имени.
                Box(
                    Modifier
                        .fillMaxWidth(0.72f)
                        .aspectRatio(1f)
                        .background(placeholderColors[colorIndex], CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Example: name "anna" shows "A"; an empty name shows "?". colorIndex must lie
                    // within placeholderColors' indices, or the background lookup above throws.
                    Text(
                        name.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                        color = Color.White,
                        fontSize = 96.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The close button uses the same target and settle spring as the scrim tap, but it is
            // not blocked while the photo is zoomed.
            MediaViewerChromeButton(
                {
                    scope.launch {
                        dismissY.animateTo(
                            targetValue = resolveDismissTargetYPx(
                                dismissY.value,
                                density.density
                            ),
                            animationSpec = spring(
                                dampingRatio = MediaViewerMotion.SettleDamping,
                                stiffness = MediaViewerMotion.SettleStiffness,
                                visibilityThreshold = 1f
                            )
                        )
                        // onDismiss runs only after dismissY reaches the resolved target.
                        onDismiss()
                    }
                },
                Icons.Default.Close,
                "Закрыть",
                Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp)
            )
            // The download button needs all three: saving allowed, a callback, and a real photo;
            // the avatar placeholder never shows it.
            if (allowSave && onSave != null && hasPhoto) {
                MediaViewerChromeButton(
                    onSave,
                    Icons.Default.Download,
                    "Скачать фото",
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(12.dp)
                )
            }
            // Подпись показываем только если она реально задана (не дефолт
            // «Фото» для фото без подписи).
            if (hasRealCaption) {
                // zIndex 8f draws the caption above siblings with the default zIndex, whatever
                // their order in the Box; the mode value is passed in so the overlay can react to
                // taps on the photo.
                ViewerCaptionOverlay(
                    caption.orEmpty(),
                    Modifier
                        .align(Alignment.BottomCenter)
                        .zIndex(8f),
                    captionVisible.intValue
                )
            }
            // As the last child without a zIndex, it is drawn above the image and the buttons, but
            // below the caption.
            MediaSaveGlassOverlay()
        }
    }
}
