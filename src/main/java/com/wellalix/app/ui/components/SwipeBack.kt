/*
 * Implements a swipe-right-to-go-back gesture for Compose screens. rememberSwipeBackCapture gives
 * callers a lambda that asks SwipeBackPeek to capture the current view, and SwipeBackContainer
 * later draws SwipeBackPeek.bitmap under the sliding panel. One Animatable, offsetX, is the shared
 * state: the gesture loop writes it, and three graphicsLayer blocks read it to move the underlay,
 * fade the scrim and slide the panel. SwipeBackGate can cancel a gesture while it runs, and its
 * popHandler, when non-null, is called instead of onBack.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
fun rememberSwipeBackCapture(): () -> Unit {
    val view = LocalView.current
    // Keyed on the view, so callers keep the same lambda instance until the hosting view changes.
    return remember(view) {
        { SwipeBackPeek.capture(view) }
    }
}

/**
 * Екран свайпа назад. Якщо [edgeOnly] — лише від лівого краю.
 * Якщо [edgeOnly]=false — зону всього екрана.
 *
 * Коли [showPeekUnderlay]=true — під панеллю показується останній захоплений кадр
 * зі змістом і zoom-шар.
 */
@Composable
fun SwipeBackContainer(
    onBack: () -> Unit,
    enabled: Boolean = true,
    edgeOnly: Boolean = false,
    showPeekUnderlay: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // The pointerInput coroutine restarts only when edgeOnly or edgePx change, so it reads onBack
    // and enabled through these holders to see current values without restarting mid-gesture.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentEnabled = rememberUpdatedState(enabled)
    val scope = rememberCoroutineScope()
    // Horizontal panel offset in pixels: 0 is at rest and the container width is fully off-screen;
    // the gesture keeps it within that range.
    val offsetX = remember { Animatable(0f) }
    val density = LocalDensity.current
    // The same strip serves as the system exclusion zone and as the edgeOnly start area; at
    // density 2.75 it is 154px wide.
    val edgePx = with(density) { 56.dp.toPx() }
    val peekBitmap = SwipeBackPeek.bitmap
    val screenBg = MaterialTheme.colorScheme.background

    // Звільняємо край від системного back-gesture ще до першого pointer-down.
    val exclusionRectProvider = remember(edgePx) {
        { coords: LayoutCoordinates ->
            Rect(
                left = 0f,
                top = 0f,
                right = edgePx,
                bottom = coords.size.height.toFloat().coerceAtLeast(1f),
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (showPeekUnderlay) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Progress runs from 0 to 1. At width 1080 and offset 540, progress is
                        // 0.5, translationX is -97.2 and scale is 0.97, so the underlay slides in
                        // from the left and grows to full size.
                        val w = size.width.coerceAtLeast(1f)
                        val progress = (offsetX.value / w).coerceIn(0f, 1f)
                        translationX = -w * 0.18f * (1f - progress)
                        val scale = 0.94f + progress * 0.06f
                        scaleX = scale
                        scaleY = scale
                    }
                    .background(screenBg),
            ) {
                // With no captured bitmap, only the theme background shows beneath the panel.
                peekBitmap?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        val w = size.width.coerceAtLeast(1f)
                        val progress = (offsetX.value / w).coerceIn(0f, 1f)
                        // The scrim fades from 0.38 alpha at rest to 0 at a full swipe; halfway it
                        // is 0.19.
                        alpha = (1f - progress) * 0.38f
                    }
                    .background(Color.Black),
            )
        }

        // The panel moves by the raw offset, shrinks by at most 1.5%, and casts a shadow only past
        // 2px, so a resting panel draws none.
        val outerGraphics = Modifier
            .fillMaxSize()
            .graphicsLayer {
                val w = size.width.coerceAtLeast(1f)
                val progress = (offsetX.value / w).coerceIn(0f, 1f)
                translationX = offsetX.value
                val scale = 1f - progress * 0.015f
                scaleX = scale
                scaleY = scale
                shadowElevation = if (offsetX.value > 2f) 22f else 0f
            }

        // When disabled, neither the exclusion rect nor the detector is attached; the
        // currentEnabled checks cover enabled turning false while a detector is already running.
        val gestureMod = if (enabled) {
            Modifier
                .systemGestureExclusion(exclusionRectProvider)
                .pointerInput(edgeOnly, edgePx) {
                    awaitEachGesture {
                        // Перший дотик приймається, навіть якщо його вже спожив дочірній елемент.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        if (!currentEnabled.value) return@awaitEachGesture
                        if (SwipeBackGate.blocked) return@awaitEachGesture
                        // In edgeOnly mode, touches that start right of the edge strip are
                        // ignored.
                        if (edgeOnly && down.position.x > edgePx) return@awaitEachGesture
                        val start = down.position
                        val velocityTracker = VelocityTracker()
                        velocityTracker.addPosition(down.uptimeMillis, down.position)
                        var dragging = false
                        // Після завершення жесту панель або закривається, або повертається на місце.
                        try {
                            while (true) {
                                // The Initial pass lets this parent see moves before its children,
                                // so it can consume a horizontal drag before scrollables inside
                                // content react.
                                val event = awaitPointerEvent(PointerEventPass.Initial)
                                // Cancelling resets the panel instantly; clearing dragging makes
                                // the finally block snap the panel instead of settling it.
                                if (!currentEnabled.value || SwipeBackGate.blocked) {
                                    dragging = false
                                    scope.launch { offsetX.snapTo(0f) }
                                    return@awaitEachGesture
                                }
                                // A second pressed finger cancels the swipe.
                                if (event.changes.count { it.pressed } >= 2) {
                                    dragging = false
                                    scope.launch { offsetX.snapTo(0f) }
                                    return@awaitEachGesture
                                }
                                val pointer = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                                val dx = pointer.position.x - start.x
                                val dy = pointer.position.y - start.y
                                // Inside touch slop the loop waits, and a lift there counts as a
                                // tap and is ignored. Past slop, the move must go right and be
                                // horizontally dominant: dx 30, dy 20 starts a drag, but dx 30, dy
                                // 27 fails because 27×1.15 is 31.05. Any other move gives up the
                                // gesture, leaving it to children.
                                if (!dragging) {
                                    val slop = viewConfiguration.touchSlop
                                    if (abs(dx) < slop && abs(dy) < slop) {
                                        if (!pointer.pressed) return@awaitEachGesture
                                        continue
                                    } else if (dx > 0f && abs(dx) > abs(dy) * 1.15f) {
                                        dragging = true
                                    } else {
                                        return@awaitEachGesture
                                    }
                                }
                                // Once dragging, each change is consumed so children do not also
                                // act on it.
                                pointer.consume()
                                velocityTracker.addPosition(pointer.uptimeMillis, pointer.position)
                                val width = size.width.toFloat().coerceAtLeast(1f)
                                // Dragging back left of the start point pins the panel at 0, never
                                // negative.
                                val next = dx.coerceAtLeast(0f).coerceAtMost(width)
                                scope.launch { offsetX.snapTo(next) }
                                // Lifting the finger ends the loop and leaves the outcome to the
                                // finally block.
                                if (!pointer.pressed) break
                            }
                        } finally {
                            if (dragging) {
                                val width = size.width.toFloat().coerceAtLeast(1f)
                                // At width 1080, the threshold is 237.6px; a rightward fling
                                // faster than 700 px/s also counts.
                                val threshold = width * 0.22f
                                val velocity = velocityTracker.calculateVelocity().x
                                val shouldBack = offsetX.value >= threshold || velocity > 700f
                                scope.launch {
                                    if (shouldBack) {
                                        // Order matters: the panel slides fully off over 280ms,
                                        // then the back action runs, then the offset snaps to 0 so
                                        // the container is at rest if it stays on screen.
                                        offsetX.animateTo(width, tween(280, 0, FastOutSlowInEasing))
                                        (SwipeBackGate.popHandler() ?: currentOnBack.value)()
                                        offsetX.snapTo(0f)
                                    } else {
                                        // A damping ratio of 1 returns the panel without
                                        // overshoot.
                                        offsetX.animateTo(0f, spring(dampingRatio = 1f, stiffness = 400f))
                                    }
                                }
                            } else {
                                // Gestures that never became drags still reset the offset, undoing
                                // any partial state.
                                scope.launch { offsetX.snapTo(0f) }
                            }
                        }
                    }
                }
        } else {
            Modifier
        }

        // The gesture modifier sits inside the translated layer, so content and its touch area
        // move together; the underlay and scrim are declared earlier and draw beneath.
        Box(modifier = outerGraphics.then(gestureMod)) {
            content()
        }
    }
}
