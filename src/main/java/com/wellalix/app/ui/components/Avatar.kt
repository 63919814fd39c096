/*
 * Draws a circular user avatar: a palette-coloured circle with the name's initial, replaced by a
 * remotely loaded photo once a URL resolves and loads, then optionally decorated by a frame taken
 * from ProfileStyle. A frame is either an illustrated overlay (a bundled drawable, else a remote
 * image) or a stroked ring drawn with drawBehind, which may be spun or pulsed by one shared
 * infinite transition. A gift badge and an official star can be pinned to the bottom corners. The
 * top-level helpers build media URLs, adding a fresh t query parameter so image caches treat the
 * address as new, or preferring a locally cached file for a message.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.wellalix.app.media.LocalMediaCache
import com.wellalix.app.ui.chat.GiftAnimIcon
import com.wellalix.app.ui.theme.ProfileStyle

/**
 * Fallback background palette; Avatar picks an entry from the name's hash, so a given name always
 * gets the same colour.
 */
private val avatarColors = listOf(
    Color(0xFFE17076), Color(0xFFFAA774), Color(0xFFA695E7), Color(0xFF7BC862),
    Color(0xFF6EC9CB), Color(0xFF65AADD), Color(0xFFEE7AAE),
)

/** URL с меткой времени t=version, чтобы сбросить кэш. */
fun cacheBustMediaUrl(url: String?, version: Long = System.currentTimeMillis()): String? {
    // A null result from resolveMediaUrl ends the call with null, so no t parameter is added to a
    // missing URL.
    val resolved = resolveMediaUrl(url) ?: return null
    // Cuts everything from an earlier t parameter onward, so repeated calls replace the stamp
    // rather than stacking it: "a.jpg?t=5" becomes "a.jpg", and "a.jpg?x=1&t=5" becomes
    // "a.jpg?x=1".
    val base = resolved
        .substringBefore("?t=")
        .substringBefore("&t=")
    // Appends with '&' when a query string is left, else opens one with '?': "a.jpg?x=1" with
    // version 9 gives "a.jpg?x=1&t=9", while "a.jpg" gives "a.jpg?t=9".
    val sep = if (base.contains('?')) '&' else '?'
    return "$base${sep}t=$version"
}

/**
 * Локальный файл из [LocalMediaCache] по id сообщения — если есть.
 * Иначе обычный URL.
 */
fun resolvePlayableMediaUrl(mediaUrl: String?, messageId: Long? = null): String? =
    LocalMediaCache.resolve(messageId, mediaUrl)
        ?: resolveMediaUrl(mediaUrl)

// ========== Avatar ==========
@Composable
fun Avatar(
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    avatarUrl: String? = null,
    frame: String? = null,
    giftKey: String? = null,
    frameAnimated: Boolean = true,
    showPhoto: Boolean = true,
    /** Рисовать иллюстрированную рамку (ресурс или удалённый оверлей). */
    illustratedPreview: Boolean = true,
    /** Тёмный фон и небольшой отступ фото внутри круга. */
    fitContain: Boolean = false,
    /** The official / AI-assistant star at the bottom right (chat header of such peers). */
    showGpt: Boolean = false,
) {
    // Uppercased first character of the name; an empty name shows "?".
    val init = name.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    // Kotlin's mod with a positive divisor yields 0 to 6 here, so a negative hashCode still maps
    // to a valid palette index.
    val colorIdx = name.hashCode().mod(avatarColors.size).let { if (it < 0) it + avatarColors.size else it }
    val displayUrl = resolveMediaUrl(avatarUrl)
    // Keyed on displayUrl, so a changed URL clears an earlier failure and the new image is tried;
    // onError of the photo request sets it to true.
    var imageFailed by remember(displayUrl) { mutableStateOf(false) }
    val context = LocalContext.current
    val gradient = ProfileStyle.frameBrush(frame)
    val illustratedFrameRes = ProfileStyle.illustratedFrameRes(frame)
    // A remote overlay URL is computed only when illustrated frames are wanted, no bundled
    // drawable exists for this frame, and ProfileStyle marks the frame as a remote overlay;
    // otherwise it stays null.
    val remoteFrameUrl = remember(frame, illustratedPreview) {
        if (illustratedPreview && illustratedFrameRes == null && ProfileStyle.usesRemoteFrameOverlay(frame)) {
            ProfileStyle.cosmeticFrameUrl(frame)
        } else {
            null
        }
    }
    val animated = ProfileStyle.isAnimatedFrame(frame)
    val spinFrame = ProfileStyle.isSpinFrame(frame)
    val contourFrame = ProfileStyle.isContourFrame(frame)
    val contourCircleFx = ContourFrameFx.supportsCircle(frame)
    // True for frames that move around the circle, either a pulsing contour or a circle effect
    // drawn by ContourFrameFx.
    val circleMotionFx = ProfileStyle.isPulseContour(frame) || contourCircleFx

    // An illustrated frame counts only if there is something to draw: a drawable resource or a
    // non-blank remote URL.
    val usesIllustratedFrame = illustratedPreview &&
        (illustratedFrameRes != null || !remoteFrameUrl.isNullOrBlank())

    // After a failed load the photo layer is dropped and the initial shows again.
    val showPhotoLayer = showPhoto && !displayUrl.isNullOrBlank() && !imageFailed
    // With an illustrated frame the photo is scaled to sit inside the artwork and the artwork is
    // drawn at its own scale; the outer box takes the larger of the frame size and size, so an
    // overlay wider than the avatar keeps its full size.
    val photoSize = if (usesIllustratedFrame) size * ProfileStyle.illustratedPhotoScale(frame) else size
    val frameDrawSize = if (usesIllustratedFrame) size * ProfileStyle.illustratedFrameDrawScale(frame) else size
    val outerSize = if (frameDrawSize > size) frameDrawSize else size
    // Ring stroke width grows with avatar size within a clamp. At 48dp, an animated frame gives 48
    // × 0.055 = 2.64dp, a static gradient 48 × 0.048 = 2.304dp; at 100dp the static case reaches
    // 4.8 and is clamped to 2.75dp.
    val ringExtra = when {
        usesIllustratedFrame && !frameAnimated -> 0.dp
        usesIllustratedFrame -> (size.value * 0.042f).coerceIn(2f, 3.5f).dp
        gradient == null && !animated -> 0.dp
        animated -> (size.value * 0.055f).coerceIn(2f, 3.25f).dp
        else -> (size.value * 0.048f).coerceIn(1.75f, 2.75f).dp
    }
    // A ring is considered for any gradient, animated or illustrated frame; whether it is drawn is
    // decided again below.
    val hasRing = gradient != null || animated || usesIllustratedFrame

    // Both animations below run on this one transition; their values are read only when animActive
    // is true.
    val rot = rememberInfiniteTransition(label = "avatarFrame")
    // Milliseconds per full rotation of the chase animation for each named frame key; any other
    // frame uses 2200.
    val rotPeriod = when (frame) {
        "rainbow" -> 2800
        "bolt" -> 1600
        "hearts" -> 1400
        "comet" -> 2400
        "halo" -> 3200
        "vortex" -> 2300
        "plasma" -> 2400
        "aura" -> 3200
        "spark" -> 2100
        "stardust" -> 2100
        else -> 2200
    }
    // Motion is used only when allowed by frameAnimated and the frame is animated, spinning, a
    // circle-motion contour, or a contour with a gradient.
    val animActive = frameAnimated &&
        (animated || spinFrame || circleMotionFx || (contourFrame && gradient != null))
    val chaseAnim = rot.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = rotPeriod, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "chase",
    )
    val pulseAnim = rot.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "pulse",
    )
    // Inactive frames read 0, so spinning rings draw unrotated and pulse effects sit at their
    // start.
    val rotAngle = if (animActive) chaseAnim.value else 0f
    val pulseMix = if (animActive) pulseAnim.value else 0f

    Box(modifier = modifier.size(outerSize), contentAlignment = Alignment.Center) {
        // fitContain swaps the palette colour for a fixed dark fill behind the photo.
        Box(
            modifier = Modifier
                .size(photoSize)
                .clip(CircleShape)
                .background(if (fitContain) Color(0xFF0E1621) else avatarColors[colorIdx]),
            contentAlignment = Alignment.Center,
        ) {
            // Initial's text size is 40% of the photo diameter, for example 19.2sp on a 48dp
            // photo.
            if (!showPhotoLayer) {
                Text(
                    text = init,
                    color = Color.White,
                    fontSize = (photoSize.value * 0.4f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (showPhotoLayer) {
                // Memory and disk caching are enabled for the photo; an error flips imageFailed,
                // which recomposes this circle back to the initial.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(displayUrl)
                        .crossfade(false)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .build(),
                    contentDescription = name,
                    modifier = Modifier
                        .size(photoSize)
                        .clip(CircleShape)
                        .let { m ->
                            if (fitContain) {
                                // Insets the photo by 2% of its diameter, for example about 1dp on
                                // 48dp, so the dark fill shows as a thin margin.
                                val inset = photoSize * 0.02f
                                m.then(Modifier.padding(inset))
                            } else {
                                m
                            }
                        },
                    onError = { imageFailed = true },
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // A bundled drawable takes priority; the remote overlay is used only when there is none.
        if (usesIllustratedFrame) {
            if (illustratedFrameRes != null) {
                Image(
                    painter = painterResource(illustratedFrameRes),
                    contentDescription = null,
                    modifier = Modifier.size(frameDrawSize),
                    contentScale = ContentScale.Fit,
                )
            } else if (!remoteFrameUrl.isNullOrBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(remoteFrameUrl)
                        .crossfade(false)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.size(frameDrawSize),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        // Поверх иллюстрированной рамки кольцо рисуется только для анимированного контурного эффекта.
        val illustratedCircleFx = usesIllustratedFrame && frameAnimated && contourCircleFx
        // Over an illustrated frame a ring is drawn only for the animated contour circle effect;
        // without an illustrated frame any ring-bearing frame is drawn.
        if (hasRing && (!usesIllustratedFrame || illustratedCircleFx)) {
            Box(
                modifier = Modifier
                    .size(size)
                    .drawBehind {
                        // Stroke is at least 1.5px, and the radius is pulled in by half a stroke
                        // so the line stays inside the box: a 96px box with a 4px stroke gives r =
                        // 46.
                        val strokePx = ringExtra.toPx().coerceAtLeast(1.5f)
                        val r = minOf(this.size.width, this.size.height) / 2f - strokePx / 2f
                        when {
                            // Branch order matters: the contour circle effect wins over the
                            // gradient branches even when a gradient also exists.
                            frameAnimated && contourCircleFx -> {
                                ContourFrameFx.drawCircleEffect(
                                    this,
                                    frame,
                                    rotAngle,
                                    pulseMix,
                                    r,
                                    strokePx,
                                )
                            }
                            // Spinning and contour frames rotate the whole ring by rotAngle × 360
                            // degrees, drawing a wide faint glow beneath a narrower solid stroke.
                            gradient != null && (spinFrame || contourFrame) -> {
                                withTransform({
                                    rotate(rotAngle * 360f)
                                }) {
                                    drawCircle(
                                        brush = gradient,
                                        radius = r,
                                        style = Stroke(width = strokePx * 2.4f),
                                        alpha = 0.28f,
                                    )
                                    drawCircle(
                                        brush = gradient,
                                        radius = r,
                                        style = Stroke(width = strokePx * 1.15f),
                                    )
                                }
                            }
                            // Static gradient ring: the same glow-plus-core layering without
                            // rotation.
                            gradient != null && !usesIllustratedFrame -> {
                                drawCircle(
                                    brush = gradient,
                                    radius = r,
                                    style = Stroke(width = strokePx * 2.2f),
                                    alpha = 0.22f,
                                )
                                drawCircle(
                                    brush = gradient,
                                    radius = r,
                                    style = Stroke(width = strokePx),
                                )
                            }
                        }
                    },
            )
        }
        if (!giftKey.isNullOrBlank()) {
            // Badge is 36% of the avatar size clamped to 16–26dp: 48dp gives 17.28dp, 100dp gives
            // 26dp.
            val badgeSize = (size.value * 0.36f).coerceIn(16f, 26f).dp
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .size(badgeSize)
                    .clip(CircleShape)
                    .background(Color(0xFF0E1621))
                    .padding(1.5.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF1E293B)),
                contentAlignment = Alignment.Center,
            ) {
                // The badge icon path is built from giftKey; the icon fills 85% of the badge, and
                // the emoji is passed alongside the path.
                GiftAnimIcon("/app/assets/gifts/$giftKey.png?v=2", "🎁", badgeSize * 0.85f)
            }
        }
        // The star uses the same 36% ratio but is clamped to 12–20dp.
        if (showGpt) OfficialVerifiedStar(Modifier.align(Alignment.BottomEnd), (size.value * 0.36f).coerceIn(12f, 20f).dp)
    }
}

/**
 * Fixed set of 16 emojis, in display order.
 */
private val quickEmojis = listOf(
    "😀", "😂", "❤️", "👍", "🔥", "🎉", "😊", "🙏",
    "💯", "✨", "😍", "🤔", "👋", "💪", "🙌", "😎",
)

fun getQuickEmojis(): List<String> = quickEmojis

@Composable
fun EmojiPickerButton(onEmojiSelected: (String) -> Unit) {
    // Placeholder
}
