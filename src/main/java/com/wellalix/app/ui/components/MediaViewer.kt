/*
 * Compose UI for viewing and staging chat media: a pinch-zoomable image, a full-screen image
 * viewer with drag-to-dismiss, a pre-send caption composer, a full-screen video player, a caption
 * card and an in-chat video thumbnail. In the image viewer, the zoom scale flows out of
 * ZoomableAsyncImage through onScaleChange into the viewer's own scale, which the dismiss drag
 * reads to stay off while zoomed. A shared Animatable, dismissY, is driven by finishDismiss and
 * snapBack and moves the photo and fades the scrim. ZoomableAsyncImage pairs each
 * SwipeBackGate.acquire with one release as the zoom crosses 1.05x, and the image viewer calls
 * SwipeBackGate.reset when it leaves composition.
 */
package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AddCircle
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.wellalix.app.media.ExoPlayerCache
import com.wellalix.app.media.LocalMediaCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ─── Zoomable image ──────────────────────────────────────────────────────────

/** Returns this value when it is finite, otherwise [fallback]. */
internal fun Float.finiteOr(fallback: Float): Float =
    if (isFinite()) this else fallback

/** Per-axis finite check; [Offset.Unspecified] and non-finite axes collapse to zero. */
private fun Offset.finiteOrZero(): Offset {
    // An unspecified offset has NaN axes, so it is mapped to zero before the per-axis checks could
    // let it through.
    if (!isSpecified) return Offset.Zero
    return Offset(x.finiteOr(0f), y.finiteOr(0f))
}

/** Per-axis finite check with explicit fallbacks; [Offset.Unspecified] becomes the fallback point. */
private fun Offset.finiteOr(fallbackX: Float, fallbackY: Float): Offset {
    // Unlike finiteOrZero, each bad axis here falls back to its own value, so a tap position that
    // is unspecified maps to the given point rather than to the origin.
    if (!isSpecified) return Offset(fallbackX, fallbackY)
    return Offset(x.finiteOr(fallbackX), y.finiteOr(fallbackY))
}

/**
 * Bound pan so the zoomed image never drags its edge past the viewport. At [scale] ≤ 1.01
 * (or with an empty layout) pan collapses to zero; otherwise the limit is half the overflow
 * on each axis.
 */
private fun clampImagePan(offset: Offset, scale: Float, size: IntSize): Offset {
    // Near 1x there is no overflow to pan into, and a zero-size layout has not been measured yet;
    // both cases pin the image at the centre.
    if (!scale.isFinite() || scale <= 1.01f || size.width <= 0 || size.height <= 0) return Offset.Zero
    // The image scales about its centre, so the overflow is split evenly between the two sides.
    // For example, a width of 1080 at scale 2 gives 1080 × 1 / 2 = 540, and the pan is limited to
    // ±540px.
    val maxX = size.width * (scale - 1f) / 2f
    val maxY = size.height * (scale - 1f) / 2f
    // The product can overflow to infinity for huge sizes or scales, and coerceIn would then
    // accept any offset.
    if (!maxX.isFinite() || !maxY.isFinite()) return Offset.Zero
    val safe = offset.finiteOrZero()
    return Offset(safe.x.coerceIn(-maxX, maxX), safe.y.coerceIn(-maxY, maxY))
}

/**
 * All scale values written through setScale stay within ZoomMin..ZoomMax. The layer transform
 * re-applies the same bounds.
 */
private const val ZoomMin = 1f
private const val ZoomMax = 4f
/**
 * This is the target of a double tap from 1x. Any double tap while zoomed past 1.01x returns to
 * ZoomMin.
 */
private const val ZoomDoubleTap = 2.2f

/**
 * Coil image with pinch-zoom + pan. Single-finger pan only engages once zoomed
 * in, so the pager's horizontal swipe between images still works at 1x.
 */
@Composable
fun ZoomableAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    /** Image fills the whole viewport instead of only its width. */
    fillToViewport: Boolean = false,
    /** Reports the zoom scale whenever it changes. */
    onScaleChange: ((Float) -> Unit)? = null,
    /** Reports when a two-finger pinch starts and ends. */
    onPinchActive: ((Boolean) -> Unit)? = null,
    /** Single tap on the image. */
    onTap: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val config = LocalConfiguration.current
    // Scale, offset, layout size and gate state are keyed on model, so a new image in the same
    // slot starts unzoomed and centred.
    var scale by remember(model) { mutableFloatStateOf(ZoomMin) }
    var offset by remember(model) { mutableStateOf(Offset.Zero) }
    var layoutSize by remember(model) { mutableStateOf(IntSize.Zero) }
    // While a photo is zoomed past 1x the global swipe-back is held off so
    // pan/pinch own the gesture.
    var zoomGateHeld by remember(model) { mutableStateOf(false) }
    // The pointer-input blocks below are keyed only on model and are not restarted for new
    // lambdas. These holders let them call the latest callbacks.
    val latestOnScale = rememberUpdatedState(onScaleChange)
    val latestOnPinch = rememberUpdatedState(onPinchActive)
    val latestOnTap = rememberUpdatedState(onTap)
    // The cap follows the long screen edge. For example, a 411 × 891dp screen at density 2.625
    // gives about 2339px; 2339 × 1.5 ≈ 3508, which is coerced down to 1440.
    val maxImagePx = remember(config, density) {
        val wPx = with(density) { config.screenWidthDp.dp.toPx() }
        val hPx = with(density) { config.screenHeightDp.dp.toPx() }
        (maxOf(wPx, hPx) * 1.5f).toInt().coerceIn(720, 1440)
    }
    // Decode cap: 1.5x the long screen edge, kept within 720–1440px.
    val imageRequest = remember(model, context, maxImagePx) {
        // The request is rebuilt only when model, context or the cap changes. The size call bounds
        // the decode to maxImagePx.
        ImageRequest.Builder(context)
            .data(model)
            .allowHardware(false)
            .size(maxImagePx)
            .build()
    }
    val scope = rememberCoroutineScope()

    // Leaving composition, or switching to another model, releases a gate this image still holds,
    // so an acquire never outlives the image that made it.
    DisposableEffect(model) {
        onDispose {
            if (zoomGateHeld) {
                zoomGateHeld = false
                SwipeBackGate.release()
            }
        }
    }

    // This is called from setScale after each accepted change. The zoomGateHeld flag ensures that
    // one acquire is matched by exactly one release however often the scale moves around 1.05x.
    fun syncZoomGate(value: Float) {
        // The threshold is above the 1.01x at which the pan collapses, so for scales between 1.01
        // and 1.05 the image can pan while the gate stays released.
        val zoomed = value.finiteOr(ZoomMin) > 1.05f
        if (zoomed && !zoomGateHeld) {
            zoomGateHeld = true
            SwipeBackGate.acquire()
        } else if (!zoomed && zoomGateHeld) {
            zoomGateHeld = false
            SwipeBackGate.release()
        }
    }

    // This is the single write path for scale and offset, used by pinch, one-finger pan and double
    // tap. It sanitises the scale, clamps the pan against the current layout, updates the gate and
    // then notifies the listener.
    fun setScale(next: Float, pan: Offset) {
        val safeScale = next.finiteOr(ZoomMin).coerceIn(ZoomMin, ZoomMax)
        // At or below 1.01x the offset is reset to zero. The image therefore recentres exactly
        // when a pinch ends near fit.
        val safeOffset = if (safeScale <= 1.01f) {
            Offset.Zero
        } else {
            clampImagePan(pan.finiteOrZero(), safeScale, layoutSize)
        }
        // Identical results are dropped, so a pan already pinned at the clamp edge does not
        // rewrite state or call the listener again on each event.
        if (safeScale == scale && safeOffset == offset) return
        scale = safeScale
        offset = safeOffset
        // The gate is synced before the listener runs, so it already matches the new scale when
        // the parent reacts.
        syncZoomGate(safeScale)
        // A throwing listener must not break the gesture.
        runCatching { latestOnScale.value?.invoke(safeScale) }
    }

    // The first pointerInput handles pinch and pan, and the second handles taps and double taps.
    // Both see the same events; the taps detector ignores moves that this first block has
    // consumed.
    Box(
        modifier
            .onSizeChanged { layoutSize = it }
            .pointerInput(model) {
                // Pointers are only consumed while pinching (2+ down) or while panning a
                // zoomed image, so a one-finger drag at 1x still reaches the pager.
                awaitEachGesture {
                    // requireUnconsumed = false starts tracking even when the down was already
                    // consumed elsewhere, so a pinch is still seen under other handlers.
                    awaitFirstDown(requireUnconsumed = false)
                    var pinching = false

                    // Each pass handles one pointer event until all fingers lift. The pinching
                    // flag makes the start and end of a pinch each report to onPinchActive once
                    // per transition.
                    while (true) {
                        val event = awaitPointerEvent()
                        // The count uses pressed pointers rather than the number of changes, so a
                        // finger that lifted in this event no longer counts towards a pinch.
                        val pressed = event.changes.count { it.pressed }
                        if (pressed >= 2) {
                            if (!pinching) {
                                pinching = true
                                latestOnPinch.value?.invoke(true)
                            }
                            // calculateZoom returns the ratio of finger spread between events. For
                            // example, a spread going from 200px to 220px gives 1.1, so a scale of
                            // 2 becomes 2.2.
                            val zoom = event.calculateZoom().finiteOr(1f)
                            val panChange = event.calculatePan().finiteOrZero()
                            // Skipping a no-change event avoids a setScale call for a stationary
                            // pinch.
                            if (zoom != 1f || panChange != Offset.Zero) {
                                setScale(scale * zoom, offset + panChange)
                            }
                            // Only moved pointers are consumed, so a parent pager or drag detector
                            // sees the move as taken while the pinch lasts.
                            event.changes.forEach {
                                if (it.positionChanged()) it.consume()
                            }
                        } else {
                            // Going from two fingers to one ends the pinch but not the gesture. If
                            // the image is still zoomed, the remaining finger continues as a pan.
                            if (pinching) {
                                pinching = false
                                latestOnPinch.value?.invoke(false)
                            }
                            // Single finger on a zoomed image pans it.
                            if (pressed == 1 && scale > ZoomMin + 0.01f) {
                                // Movement is consumed only when a pan was applied. At 1x the drag
                                // is left unconsumed for parents.
                                val panChange = event.calculatePan().finiteOrZero()
                                if (panChange != Offset.Zero) {
                                    setScale(scale, offset + panChange)
                                    event.changes.forEach {
                                        if (it.positionChanged()) it.consume()
                                    }
                                }
                            }
                        }
                        // The gesture ends when no pointer is pressed, and awaitEachGesture then
                        // waits for the next first down.
                        if (event.changes.none { it.pressed }) break
                    }
                }
            }
            .pointerInput(model) {
                // Because onDoubleTap is supplied, detectTapGestures waits out the double-tap
                // timeout before firing onTap, so a single tap is reported with that delay.
                detectTapGestures(
                    onDoubleTap = { tap ->
                        // Toggle between fit and ZoomDoubleTap, zooming toward the tapped point.
                        scope.launch {
                            // Any zoom above 1.01x counts as zoomed, including a pinch-reached 4x,
                            // and a double tap then returns to fit.
                            if (scale > ZoomMin + 0.01f) {
                                setScale(ZoomMin, Offset.Zero)
                            } else {
                                // size here is the pointer-input area, which is the Box, so the
                                // centre is in the same coordinate space as the tap.
                                val center = Offset(size.width / 2f, size.height / 2f)
                                val focus = tap.finiteOr(center.x, center.y)
                                // The layer scales about the centre, so a point at distance d from
                                // the centre moves to 2.2·d. Shifting by (centre − tap) × 1.2
                                // keeps the tapped point under the finger. For example, in a 1000
                                // × 2000 box a tap at (200, 500) gives (300, 500) × 1.2 = (360,
                                // 600), which is inside the ±600 × ±1200 clamp.
                                setScale(ZoomDoubleTap, (center - focus) * (ZoomDoubleTap - ZoomMin))
                            }
                        }
                    },
                    onTap = { latestOnTap.value?.invoke() },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Sanitised again so a NaN/Inf value never reaches the layer transform.
        val drawScale = scale.finiteOr(ZoomMin).coerceIn(ZoomMin, ZoomMax)
        val drawOffset = offset.finiteOrZero()
        // The image is drawn at its layout size, and zoom and pan are applied only in
        // graphicsLayer. The layout never changes with zoom, so layoutSize stays the unzoomed size
        // that clampImagePan expects.
        AsyncImage(
            model = imageRequest,
            contentDescription = contentDescription,
            contentScale = contentScale,
            modifier = Modifier
                .then(
                    if (fillToViewport) Modifier.fillMaxSize()
                    else Modifier.fillMaxWidth(),
                )
                .graphicsLayer {
                    val safeScale = drawScale.finiteOr(ZoomMin).coerceIn(ZoomMin, ZoomMax)
                    scaleX = safeScale
                    scaleY = safeScale
                    translationX = drawOffset.x.finiteOr(0f)
                    translationY = drawOffset.y.finiteOr(0f)
                    // With clip off, the scaled image may draw beyond its own bounds, up to the
                    // edges clampImagePan allows.
                    clip = false
                },
        )
    }
}

// ─── Viewer chrome ───────────────────────────────────────────────────────────

/** Glass icon button shared by every immersive media viewer chrome row. */
@Composable
fun MediaViewerChromeButton(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // The same shape is used for shadow, clip, both backgrounds and the border, so every layer
    // matches the circle.
    val shape = CircleShape
    // The shadow is drawn before the clip so it can spread outside the circle. The flat
    // translucent fill is layered under a top-to-bottom white-to-transparent gradient, then a thin
    // border.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(44.dp)
            .shadow(10.dp, shape, clip = false)
            .clip(shape)
            .background(Color.White.copy(alpha = 0.22f), shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.38f),
                        Color.Transparent,
                    ),
                ),
                shape,
            )
            .border(0.5.dp, Color.White.copy(alpha = 0.45f), shape),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = Color.White,
            modifier = Modifier.size(22.dp),
        )
    }
}

// ─── Full-screen image viewer ─────────────────────────────────────────────────

@Composable
fun FullScreenImageViewer(
    imageUrl: String?,
    caption: String? = null,
    /** Peer/profile name for the monogram placeholder. */
    placeholderName: String? = null,
    allowSave: Boolean = true,
    onDismiss: () -> Unit,
    onSave: (() -> Unit)? = null,
) {
    // Both dismiss helpers receive this density and scope, so their pixel distances and animations
    // follow the current screen.
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Zoom scale reported by the image; drag-to-dismiss stays off while zoomed in.
    var scale by remember { mutableFloatStateOf(ZoomMin) }
    // The drag handlers read the zoom current when an event arrives.
    val latestScale = rememberUpdatedState(scale)
    // Drives the downward slide + backdrop fade as the dismiss drag progresses.
    val dismissY = remember { Animatable(0f) }
    // dismissPx is the scale for both the scrim fade and the photo alpha. For example, at density
    // 3 it is 330px, and a 363px drag gives the scrim 1 − 363/726 = 0.5 of its 0.92 alpha, which
    // is 0.46.
    val dismissPx = with(density) { 110.dp.toPx() }
    // A null or blank URL shows the monogram instead of ZoomableAsyncImage, so no image request is
    // made.
    val hasPhoto = !imageUrl.isNullOrBlank()
    // The list is rebuilt on each composition; only its size and the chosen index matter to the
    // placeholder.
    val placeholderColors = listOf(
        Color(0xFFE17076),
        Color(0xFFFAA774),
        Color(0xFFA695E7),
        Color(0xFF7BC862),
        Color(0xFF6EC9CB),
        Color(0xFF65AADD),
        Color(0xFFEE7AAE),
    )
    // The fallback order is a non-blank placeholder name, then the caption, then an empty string.
    // An empty name hashes to 0, which picks the first colour and shows no letter.
    val name = placeholderName?.takeIf { it.isNotBlank() } ?: caption ?: ""
    // mod, unlike rem, keeps the result non-negative for negative hash codes, so the index is
    // always within 0..6.
    val colorIndex = name.hashCode().mod(placeholderColors.size)

    // The scrim fades out over 2.2 × dismissPx of drag.
    val scrimAlpha = (1f - (dismissY.value / (2.2f * dismissPx)).coerceIn(0f, 1f)) * 0.92f

    // Back press goes through finishDismiss, so it plays the same slide-out as the back button
    // before onDismiss runs. Outside taps never dismiss.
    Dialog(
        onDismissRequest = { finishDismiss(scope, dismissY, density, onDismiss) },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Clear the swipe-back gate when the viewer leaves composition.
        DisposableEffect(Unit) {
            // A reset covers any hold the viewer's content still has when the dialog goes away.
            onDispose { SwipeBackGate.reset() }
        }
        // The dismiss action passed here also animates out first, so every exit from this viewer
        // goes through finishDismiss.
        SwipeBackContainer({ finishDismiss(scope, dismissY, density, onDismiss) }, false, true, false) {
            // The scrim is the outer Box and stays in place, while the inner Box slides and fades,
            // so the backdrop lightens as the photo moves down.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = scrimAlpha))) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .offset(DismissOffset(dismissY))
                        .graphicsLayer(DismissAlpha(dismissY, dismissPx))
                        .pointerInput(Unit) {
                            // Vertical drag-to-dismiss while the photo is not zoomed.
                            detectDismissDrag(latestScale, scope, dismissY, dismissPx, density, onDismiss)
                        },
                ) {
                    // In the photo branch, the image's scale reports flow into scale and then
                    // latestScale, which the dismiss drag reads.
                    if (hasPhoto) {
                        ZoomableAsyncImage(
                            model = imageUrl,
                            contentDescription = caption,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                            fillToViewport = true,
                            onScaleChange = { s -> scale = s },
                        )
                    } else {
                        // No photo URL → monogram on a colour picked from the name.
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // The gradient runs from the picked colour to the same colour at 0.7
                            // alpha, so the tile is slightly translucent over the scrim.
                            Box(
                                Modifier
                                    .size(340.dp)
                                    .clip(RoundedCornerShape(36.dp))
                                    .background(
                                        Brush.linearGradient(
                                            colors = listOf(
                                                placeholderColors[colorIndex],
                                                placeholderColors[colorIndex].copy(alpha = 0.7f),
                                            ),
                                        ),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The isNotBlank check guarantees that the trimmed name is
                                // non-empty, so first() cannot throw.
                                if (name.isNotBlank()) {
                                    Text(
                                        text = name.trim().first().uppercaseChar().toString(),
                                        color = Color.White.copy(alpha = 0.9f),
                                        fontSize = 160.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                    }
                }

                // The chrome row sits outside the sliding Box, so the buttons stay put during a
                // dismiss drag. statusBarsPadding keeps them below the status bar, since the
                // dialog draws behind the system bars.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MediaViewerChromeButton(
                        onClick = { finishDismiss(scope, dismissY, density, onDismiss) },
                        icon = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "Back",
                    )
                    Spacer(Modifier.weight(1f))
                    // The save button appears only when saving is allowed and a handler is given;
                    // either one missing hides it.
                    if (allowSave && onSave != null) {
                        MediaViewerChromeButton(
                            onClick = onSave,
                            icon = Icons.Rounded.Download,
                            contentDescription = "Save",
                        )
                    }
                }

                // The caption is aligned inside the outer scrim Box, so it stays in place while
                // the photo is dragged.
                if (!caption.isNullOrBlank()) {
                    ViewerCaptionOverlay(
                        text = caption,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .navigationBarsPadding(),
                    )
                }
            }
        }
    }
}

/** Slide fully off-screen then leave the viewer. */
internal fun finishDismiss(
    scope: CoroutineScope,
    dismissY: Animatable<Float, AnimationVector1D>,
    density: androidx.compose.ui.unit.Density,
    onDismiss: () -> Unit,
) {
    // onDismiss runs only after the slide completes. If the scope is cancelled mid-animation,
    // animateTo throws and onDismiss does not run.
    scope.launch {
        // 640dp is used as a distance far enough to move the photo past the bottom edge before the
        // viewer closes.
        val farOut = with(density) { 640.dp.toPx() }
        // animateTo starts from dismissY's current value, so a partly dragged photo continues down
        // from where it was released.
        dismissY.animateTo(farOut, spring(dampingRatio = 0.9f, stiffness = 480f))
        onDismiss()
    }
}

/** Snap the photo back to rest when the dismiss drag is cancelled. */
internal fun snapBack(scope: CoroutineScope, dismissY: Animatable<Float, AnimationVector1D>) {
    // A stiffer spring than the dismiss spring is used, so the return to rest is quicker than the
    // exit.
    scope.launch {
        dismissY.animateTo(0f, spring(dampingRatio = 0.85f, stiffness = 720f))
    }
}

// ─── Pre-send media composer ─────────────────────────────────────────────────

/**
 * Staging screen shown after a photo or video is picked or captured, before it
 * is sent. The user can type a caption, optionally mark the item as view-once,
 * and must tap the send button to transmit. Back or swipe-back dismisses
 * without sending.
 */
@Composable
fun MediaCaptionComposer(
    uri: Uri,
    isVideo: Boolean = false,
    showViewOnceToggle: Boolean = true,
    onDismiss: () -> Unit,
    onSend: (String, Boolean) -> Unit,
    initialCaption: String = "",
) {
    // The caption and view-once state are remembered without keys. initialCaption is read only
    // when the composer first enters composition, and a later change to it does not replace what
    // the user typed.
    var caption by remember { mutableStateOf(initialCaption) }
    // View-once starts off each time the composer is opened; only the chip tap changes it.
    var viewOnce by remember { mutableStateOf(false) }

    // Tapping outside does not dismiss, so a stray tap does not discard the staged media. Back
    // press calls onDismiss directly, with no animation.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Both the back button and the container route to onDismiss. Sending is reached only
        // through the send button.
        SwipeBackContainer(onDismiss, true, true, true) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f)),
            ) {
                // ── Media preview ──
                Box(
                    Modifier.fillMaxSize().padding(horizontal = 40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The preview branches on isVideo alone; the URI is not inspected.
                    if (isVideo) {
                        // Wide 16:9 video frame.
                        VideoFrameThumbnail(
                            uri.toString(),
                            Modifier
                                .fillMaxWidth()
                                .aspectRatio(16f / 9f)
                                .clip(RoundedCornerShape(18.dp)),
                            true,
                            300L,
                            null,
                        )
                    } else {
                        // The photo preview loads the picked URI directly, with no zoom and no
                        // decode-size cap.
                        AsyncImage(
                            model = uri,
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // This column is drawn over the preview and fills the screen. The weighted spacer
                // pushes the caption row to the bottom and leaves the preview centre visible.
                Column(
                    Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 14.dp),
                ) {
                    // ── Top row: back + view-once chip ──
                    Row(
                        Modifier.padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MediaViewerChromeButton(
                            onClick = onDismiss,
                            icon = Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = "Back",
                        )
                        Spacer(Modifier.weight(1f))
                        // When the toggle is hidden, viewOnce stays false, so onSend always
                        // receives false.
                        if (showViewOnceToggle) {
                            val pillShape = RoundedCornerShape(50)
                            // When the chip is on, it uses a brand fill and drops its border; when
                            // off, it shows a translucent fill with a thin border. The whole pill
                            // toggles on tap.
                            Row(
                                Modifier
                                    .clip(pillShape)
                                    .background(
                                        if (viewOnce) QChatBrand.Primary.copy(alpha = 0.9f) else Color.White.copy(alpha = 0.26f),
                                        pillShape,
                                    )
                                    .border(
                                        if (viewOnce) 0.dp else 0.5.dp,
                                        Color.White.copy(alpha = 0.35f),
                                        pillShape,
                                    )
                                    .clickable { viewOnce = !viewOnce }
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Icon(
                                    imageVector = if (viewOnce) Icons.Rounded.CheckCircle else Icons.Rounded.AddCircle,
                                    contentDescription = null,
                                    tint = Color.White,
                                    modifier = Modifier.size(18.dp),
                                )
                                Text(
                                    "View once",
                                    color = Color.White,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }

                    Spacer(Modifier.weight(1f))

                    // ── Caption input + send row ──
                    Row(
                        Modifier.fillMaxWidth().imePadding().padding(bottom = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The weighted field takes all width left after the fixed 58dp send button
                        // and the 10dp spacing.
                        Box(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(50))
                                .background(Color.White.copy(alpha = 0.22f), RoundedCornerShape(50))
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                        ) {
                            // singleLine keeps the caption to one line. The placeholder is drawn
                            // under the inner field only while the text is empty.
                            BasicTextField(
                                value = caption,
                                onValueChange = { caption = it },
                                singleLine = true,
                                textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                                modifier = Modifier.fillMaxWidth(),
                                decorationBox = { inner ->
                                    if (caption.isEmpty()) {
                                        Text(
                                            "Add a caption…",
                                            color = Color.White.copy(alpha = 0.7f),
                                            fontSize = 15.sp,
                                        )
                                    }
                                    inner()
                                },
                            )
                        }
                        // Tapping send passes the trimmed caption and the view-once flag. An
                        // all-space caption is sent as an empty string, and this composer does not
                        // dismiss itself after the tap.
                        Box(
                            Modifier
                                .size(58.dp)
                                .clip(CircleShape)
                                .background(
                                    Brush.linearGradient(
                                        listOf(QChatBrand.Primary, QChatBrand.PrimarySoft),
                                    ),
                                )
                                .clickable { onSend(caption.trim(), viewOnce) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Rounded.Send,
                                contentDescription = "Send",
                                tint = Color.White,
                                modifier = Modifier.size(24.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

// ─── Full-screen video viewer ─────────────────────────────────────────────────

@Composable
fun FullScreenVideoViewer(
    videoUrl: String,
    caption: String? = null,
    allowSave: Boolean = true,
    onDismiss: () -> Unit,
    onSave: (() -> Unit)? = null,
    messageId: Long = 0L,
) {
    val context = LocalContext.current
    // Play the on-disk cached copy when present; otherwise stream.
    val playUrl = remember(messageId, videoUrl) {
        // The cache is warmed before resolve on each new key, and the lookup runs only when
        // messageId or videoUrl changes. A null result means streaming from videoUrl.
        LocalMediaCache.warm(context)
        // With the default messageId of 0, the lookup still runs with 0 and videoUrl.
        LocalMediaCache.resolve(messageId, videoUrl) ?: videoUrl
    }
    // Track the real player buffering state and buffered percentage.
    var ready by remember(messageId, playUrl) { mutableStateOf(false) }
    // buffering starts true and ready starts false, so the ring shows from the first frame until
    // the player reports STATE_READY.
    var buffering by remember(messageId, playUrl) { mutableStateOf(true) }
    var bufferPct by remember(messageId, playUrl) { mutableFloatStateOf(0f) }

    // A new player is built for each messageId and playUrl pair. It is released in the
    // DisposableEffect keyed the same way, so a key change releases the old player while the new
    // one takes over.
    val exoPlayer = remember(messageId, playUrl) {
        ExoPlayerCache.buildPlayer(context).apply {
            setMediaItem(MediaItem.fromUri(Uri.parse(playUrl)))
            prepare()
            // playWhenReady is set after prepare, so playback begins as soon as enough data is
            // buffered.
            playWhenReady = true // start instantly
        }
    }
    // The listener and release are tied to the same keys as the player, so the player is released
    // exactly once when its keys change or the viewer leaves.
    DisposableEffect(messageId, playUrl) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // ready latches to true and is not cleared for the same key. After the first
                // STATE_READY, only buffering drives the ring.
                if (state == Player.STATE_READY) ready = true
                // Any state other than STATE_BUFFERING, including ended or idle, clears buffering.
                buffering = state == Player.STATE_BUFFERING
            }
        }
        exoPlayer.addListener(listener)
        onDispose { exoPlayer.removeListener(listener); exoPlayer.release() }
    }
    // The effect is keyed on buffering, so it restarts whenever buffering flips. It polls while
    // the player is loading and stops once playback is ready and not buffering.
    LaunchedEffect(playUrl, buffering) {
        while (true) {
            // When playback is ready and not buffering, the ring is set to full and polling ends
            // until buffering flips again.
            if (!buffering && ready) {
                bufferPct = 1f
                return@LaunchedEffect
            }
            // bufferedPercentage is an integer from 0 to 100. For example, 45 becomes 0.45; the
            // coerceIn bounds any value outside that range.
            bufferPct = (exoPlayer.bufferedPercentage.coerceIn(0, 100)) / 100f
            // Polling every 80ms keeps the ring moving while the player reports no state change.
            delay(80L)
        }
    }

    // Unlike the image viewer, this dialog closes on back press or an outside tap immediately
    // through onDismiss, with no slide-out animation.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        SwipeBackContainer(onDismiss, true, true, true) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The factory runs once. update reassigns the player on recomposition, so after a key
            // change the same PlayerView shows the newly built player.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = true
                        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER) // we draw our own rim
                        this.player = exoPlayer
                        setBackgroundColor(android.graphics.Color.BLACK)
                    }
                },
                update = { v -> v.player = exoPlayer },
                modifier = Modifier.fillMaxSize(),
            )

            // The ring shows while buffering, and also before the first STATE_READY, since
            // buffering can already be false for an idle player.
            MediaPlaybackBufferRing(
                isBuffering = buffering || !ready,
                bufferedFraction = bufferPct,
                size = 92.dp,
            )

            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MediaViewerChromeButton(
                    onClick = onDismiss,
                    icon = Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = "Back",
                )
                Spacer(Modifier.weight(1f))
                if (allowSave && onSave != null) {
                    MediaViewerChromeButton(
                        onClick = onSave,
                        icon = Icons.Rounded.Download,
                        contentDescription = "Save",
                    )
                }
            }

            // This caption is a plain bar, not ViewerCaptionOverlay, so it neither collapses nor
            // auto-hides.
            if (!caption.isNullOrBlank()) {
                Text(
                    caption, color = Color.White, fontSize = 15.sp, lineHeight = 21.sp,
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.5f))
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                )
            }
        }
        }
    }
}

// ─── Shared viewer chrome ────────────────────────────────────────────────────

/**
 * Frosted caption card used by the media viewers. It starts collapsed to 3 lines
 * and auto-hides after 3s; tapping the shown, collapsed card expands it to the
 * full (scrollable) text. Whenever the text changes, or [revealTick] changes to a
 * positive value, the card is shown again collapsed.
 */
@Composable
fun ViewerCaptionOverlay(
    text: String,
    modifier: Modifier = Modifier,
    revealTick: Int = 0,
) {
    // Both flags are keyed on text, so new caption text starts with fresh state even before the
    // effect below runs.
    var expanded by remember(text) { mutableStateOf(false) }
    // The alpha animates toward shown, and the zero-height modifier below reads the same flag, so
    // hiding both fades the card and removes its height.
    var shown by remember(text) { mutableStateOf(true) }
    // Smooth fade-in/out instead of a hard cut.
    val alpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(durationMillis = 280),
    )
    // Re-show collapsed every time the caption text changes.
    LaunchedEffect(text) {
        // This runs on first composition and on every text change, restating the collapsed, shown
        // start.
        shown = true
        expanded = false
    }

    // A new positive revealTick re-shows the card collapsed.
    LaunchedEffect(revealTick) {
        // On first composition revealTick is usually 0, so the check skips it. Only a later
        // positive value re-shows the card.
        if (revealTick > 0) {
            shown = true
            expanded = false
        }
    }

    // Auto-hide while shown and collapsed.
    LaunchedEffect(text, shown, expanded) {
        // Expanding cancels the pending hide because expanded is a key, so an expanded card stays
        // until the text or revealTick resets it.
        if (!shown || expanded) return@LaunchedEffect
        // Any change of shown, expanded or text restarts this 3000ms wait from zero.
        delay(3000L)
        // Setting shown to false also removes the card's height through the conditional modifier
        // below.
        if (!expanded) shown = false
    }

    // The scroll state is used only while expanded. The expanded text is capped at 240dp and
    // scrolls within it.
    val scrollState = rememberScrollState()
    val captionShape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomStart = 20.dp, bottomEnd = 20.dp)
    // The modifier order matters. Height is zeroed before padding, so a hidden card takes no
    // space; the clip and backgrounds come before clickable, so the tap area matches the rounded
    // card; scrolling is applied inside the border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .zIndex(8f)
            .graphicsLayer { this.alpha = alpha }
            .then(
                if (!shown && !expanded) Modifier.height(0.dp)
                else Modifier,
            )
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .clip(captionShape)
            .background(Color(0xE8161E28), captionShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = 0.22f),
                        Color.White.copy(alpha = 0.06f),
                    ),
                ),
                captionShape,
            )
            .border(0.5.dp, Color.White.copy(alpha = 0.32f), captionShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = shown,
            ) {
                // Hidden → show collapsed; collapsed → expand.
                when {
                    // The click is enabled only while shown, and a tap on an expanded card matches
                    // no branch and changes nothing.
                    !shown -> {
                        shown = true
                        expanded = false
                    }
                    !expanded -> {
                        expanded = true
                        shown = true
                    }
                }
            }
            .then(
                if (expanded) Modifier
                    .heightIn(max = 240.dp)
                    .verticalScroll(scrollState)
                else Modifier,
            )
            .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Collapsed, the text is limited to 3 lines with an ellipsis. Expanded, it has no line
        // limit and relies on the 240dp scroll cap.
        Text(
            text = text,
            color = Color.White.copy(alpha = 0.96f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 21.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (expanded) Int.MAX_VALUE else 3,
        )
    }
}

/**
 * In-chat video thumbnail that opens the viewer on tap; a long-press action is
 * optional. [posterUrl] is passed through to [VideoFrameThumbnail].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatVideoThumbnail(
    videoUrl: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    posterUrl: String? = null,
) {
    // The clip comes before the dim background, so the backdrop and the frame inside share the
    // 12dp corners.
    val shape = RoundedCornerShape(12.dp)
    val base = modifier.clip(shape).background(Color.Black.copy(alpha = 0.35f))
    // combinedClickable is used only when a long-press handler exists; otherwise a plain clickable
    // handles taps alone.
    val withGesture = if (onLongClick != null) {
        base.then(Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick))
    } else {
        base.then(Modifier.clickable(onClick = onClick))
    }
    Box(modifier = withGesture, contentAlignment = Alignment.Center) {
        // The frame fills the clipped box. posterUrl is passed through unchanged, and null is
        // allowed.
        VideoFrameThumbnail(
            videoUrl,
            Modifier.fillMaxSize(),
            true,
            2_000_000L,
            posterUrl,
        )
    }
}
