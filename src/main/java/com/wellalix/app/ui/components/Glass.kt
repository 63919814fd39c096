/*
 * Builds the shared glass-style surfaces for the app's Compose screens: an animated full-screen
 * backdrop, plain panels, action chips, cosmetic section containers and selection cards, and two
 * profile entry rows. Most components pick light or dark styling by calling isQchatLightTheme,
 * which compares the theme background's luminance against 0.5, so callers never pass a theme flag.
 * Fills and borders are mostly translucent white or accent tints, so they take their final look
 * from whatever is drawn beneath them, such as QchatAtmosphere. CosmeticGlassCard and
 * ProfileCosmeticsPreviewEntryRow can place LiquidGlassShimmerOverlay under their content, and its
 * infinite transitions keep running while it stays in composition.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.ui.theme.brandAccent

/** Светлая тема: яркость фона выше середины шкалы. */
@Composable
fun isQchatLightTheme(): Boolean = MaterialTheme.colorScheme.background.luminance() > 0.5f

/** Фон экрана: анимированные цветные блики и затемняющий градиент снизу. */
@Composable
fun QchatAtmosphere(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // The light flag is read on each composition and drives both the blob alphas and the bottom
    // fade; dark backgrounds get higher peaks, for example 0.24 instead of 0.12 for the first
    // blob.
    val light = isQchatLightTheme()
    // Peak alphas of the three blobs; the first two blobs also add a middle stop at a fraction of
    // this value (0.4 and 0.45), so the glow fades in two steps before reaching transparent.
    val glow1 = if (light) 0.12f else 0.24f
    val glow2 = if (light) 0.08f else 0.18f
    val glow3 = if (light) 0.06f else 0.12f
    // One transition drives both drift values; with Reverse, driftA takes 18 s for a full
    // back-and-forth and driftB 22 s, so the two blobs move out of step and their combined motion
    // only repeats every 198 s.
    val transition = rememberInfiniteTransition(label = "atmosphere")
    val driftA by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9000, easing = EaseInOutSine), RepeatMode.Reverse),
        label = "driftA"
    )
    val driftB by transition.animateFloat(
        initialValue = 1f, targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(11000, easing = EaseInOutSine), RepeatMode.Reverse),
        label = "driftB"
    )
    // Children draw in declaration order: the three blobs, then the fade, then content last, so
    // the fade never covers the caller's content.
    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Top-left blob: at driftA 0 its offset is (-60, 36) dp and at 1 it is (-36, 60) dp, a 24
        // dp diagonal drift that keeps part of the circle past the left edge.
        Box(
            modifier = Modifier
                .size(300.dp)
                .offset(
                    x = (-60 + 24 * driftA).dp,
                    y = (36 + 24 * driftA).dp
                )
                .background(
                    Brush.radialGradient(
                        listOf(
                            brandAccent.copy(alpha = glow1),
                            brandAccent.copy(alpha = glow1 * 0.4f),
                            Color.Transparent
                        )
                    ),
                    CircleShape
                )
        )
        // Because align comes before offset, the offset is measured from the bottom-end corner;
        // driftB 1 gives (10, -72) dp and driftB 0 gives (30, -90) dp.
        Box(
            modifier = Modifier
                .size(240.dp)
                .align(Alignment.BottomEnd)
                .offset(
                    x = (30 - 20 * driftB).dp,
                    y = (-90 + 18 * driftB).dp
                )
                .background(
                    Brush.radialGradient(
                        listOf(
                            brandAccent.copy(alpha = glow2),
                            brandAccent.copy(alpha = glow2 * 0.45f),
                            Color.Transparent
                        )
                    ),
                    CircleShape
                )
        )
        // The centre blob moves only vertically, from 120 dp below centre at driftA 0 to 104 dp at
        // driftA 1, and uses a fixed blue with a single fade-out stop instead of brandAccent.
        Box(
            modifier = Modifier
                .size(180.dp)
                .align(Alignment.Center)
                .offset(
                    x = 0.dp,
                    y = (120 - 16 * driftA).dp
                )
                .background(
                    Brush.radialGradient(
                        listOf(
                            Color(0xFF2AABEE).copy(alpha = glow3),
                            Color.Transparent
                        )
                    ),
                    CircleShape
                )
        )
        // Fades from transparent at the top to the opaque background at the bottom, through a
        // middle stop at alpha 0.35 (light) or 0.55 (dark); it is drawn over the blobs, so glows
        // dim toward the bottom edge.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            MaterialTheme.colorScheme.background.copy(alpha = if (light) 0.35f else 0.55f),
                            MaterialTheme.colorScheme.background
                        )
                    )
                )
        )
        // Runs in the outer BoxScope, so callers can align their content anywhere on the backdrop.
        content()
    }
}

/**
 * Rounded container whose single shape is shared by clip, background and border, so all three
 * outlines match at any radius. In light theme it uses the opaque surface color with a strong
 * outline; in dark it uses a 7% white wash and a 14% white border, which lets the backdrop show
 * through.
 */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    radius: Dp = 24.dp,
    content: @Composable BoxScope.() -> Unit
) {
    val shape = RoundedCornerShape(radius)
    val light = isQchatLightTheme()
    val fill = if (light) MaterialTheme.colorScheme.surface else Color.White.copy(alpha = 0.07f)
    val border = if (light) MaterialTheme.colorScheme.outline.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.14f)
    // Clip comes first so children drawn inside the panel are also cut to the rounded corners.
    Box(
        modifier = modifier
            .clip(shape)
            .background(fill, shape)
            .border(1.dp, border, shape)
    ) { content() }
}

/** Кнопка в стиле liquid glass. */
@Composable
fun GlassActionChip(
    label: String,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
    accentGlass: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Styles follow a fixed precedence: accent beats accentGlass, which beats the neutral default,
    // so with both flags true the chip is a solid accent chip.
    val light = isQchatLightTheme()
    val brand = brandAccent
    val shape = RoundedCornerShape(14.dp)
    val fill = when {
        accent -> brand.copy(alpha = if (light) 0.88f else 0.92f)
        // This transparent fill is never drawn, because the background choice below switches to
        // glassBrush whenever accentGlass is set without accent.
        accentGlass -> Color.Transparent
        else -> if (light) Color.Black.copy(alpha = 0.05f) else Color.White.copy(alpha = 0.08f)
    }
    val borderColor = when {
        accent -> brand.copy(alpha = 0.55f)
        accentGlass -> brand.copy(alpha = 0.55f)
        else -> if (light) Color.Black.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.16f)
    }
    val textColor = when {
        accent -> Color.White
        accentGlass -> brand
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Gradient from a white tint at the top to an accent tint at the bottom; light theme uses more
    // white (0.22 vs 0.16) and less accent (0.20 vs 0.24).
    val glassBrush = Brush.verticalGradient(
        listOf(
            Color.White.copy(alpha = if (light) 0.22f else 0.16f),
            brand.copy(alpha = if (light) 0.20f else 0.24f)
        )
    )
    // Height is fixed at 44 dp while width comes from the caller's modifier or the label. Because
    // clickable follows clip, its ripple stays inside the rounded shape; when enabled is false,
    // clicks are ignored.
    Box(
        modifier
            .height(44.dp)
            .clip(shape)
            .then(
                if (accentGlass && !accent) Modifier.background(glassBrush, shape)
                else Modifier.background(fill, shape)
            )
            .border(1.dp, borderColor, shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Disabling dims only the label to 45% alpha; fill and border keep their enabled colors.
        Text(
            label,
            color = textColor.copy(alpha = if (enabled) 1f else 0.45f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** Контейнер для вкладок косметики в стиле liquid glass. */
@Composable
fun CosmeticGlassSection(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Uses only white tints in both themes, with the light flag changing alphas by a few
    // hundredths, for example a 0.14 to 0.06 gradient in light versus 0.12 to 0.05 in dark.
    val light = isQchatLightTheme()
    val shape = RoundedCornerShape(18.dp)
    // Padding is applied after clip, background and border, so the 12 dp inset sits inside the
    // frame and the content is stacked from the top.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = if (light) 0.14f else 0.12f),
                        Color.White.copy(alpha = if (light) 0.06f else 0.05f)
                    )
                ),
                shape
            )
            .border(
                1.dp,
                Color.White.copy(alpha = if (light) 0.14f else 0.18f),
                shape
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        content = content
    )
}

/** Карточка выбора в стиле liquid glass (вкладки косметики). */
@Composable
fun CosmeticGlassCard(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shimmer: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // The card has no light or dark branch; only selected changes it, giving a brighter gradient
    // (0.20 to 0.10 instead of 0.14 to 0.06) and a 2 dp brandAccent border instead of a 1 dp white
    // one at 18%.
    val shape = RoundedCornerShape(16.dp)
    val glass = Brush.verticalGradient(
        listOf(
            Color.White.copy(alpha = if (selected) 0.20f else 0.14f),
            Color.White.copy(alpha = if (selected) 0.10f else 0.06f)
        )
    )
    val borderColor = if (selected) brandAccent else Color.White.copy(alpha = 0.18f)
    val borderWidth = if (selected) 2.dp else 1.dp
    // The card is always clickable, with no enabled flag, and the whole rounded area is the click
    // target.
    Box(
        modifier = modifier
            .clip(shape)
            .background(glass, shape)
            .border(borderWidth, borderColor, shape)
            .clickable(onClick = onClick)
    ) {
        // The overlay is emitted before the Column, so the moving highlight draws under the card's
        // content rather than over it.
        if (shimmer) {
            LiquidGlassShimmerOverlay()
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content
        )
    }
}

/** Анимированный блик поверх стеклянной карточки. */
@Composable
fun LiquidGlassShimmerOverlay(modifier: Modifier = Modifier) {
    // Two separate transitions use Restart: shift runs from 0 to 1 over 2.8 s and shift2 from 1 to
    // 0 over 4.2 s, each jumping back to its start value, so the streaks sweep one way and
    // reappear instead of bouncing.
    val transition = rememberInfiniteTransition(label = "cosmeticShimmer")
    val shift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2800, easing = EaseInOutSine),
            repeatMode = RepeatMode.Restart
        ),
        label = "cosmeticShimmerVal"
    )
    val transition2 = rememberInfiniteTransition(label = "cosmeticShimmer2")
    val shift2 by transition2.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(4200, easing = EaseInOutSine),
            repeatMode = RepeatMode.Restart
        ),
        label = "cosmeticShimmerVal2"
    )
    Box(modifier = modifier.fillMaxSize()) {
        // Offsets are in pixels, not dp. The bright 28% white stop sits at the gradient line's
        // midpoint, which moves from (-40, 150) at shift 0 to (860, 150) at shift 1; beyond both
        // ends the line stays transparent.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.28f),
                            Color.Transparent
                        ),
                        start = Offset(-240f + shift * 900f, 0f),
                        end = Offset(160f + shift * 900f, 300f)
                    )
                )
        )
        // The accent streak runs the opposite way, its midpoint moving from (800, 170) at shift2 1
        // to (100, 170) at shift2 0, at only 10% alpha, so it tints rather than highlights.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color.Transparent,
                            brandAccent.copy(alpha = 0.10f),
                            Color.Transparent
                        ),
                        start = Offset(shift2 * 700f, 80f),
                        end = Offset(200f + shift2 * 700f, 260f)
                    )
                )
        )
    }
}

/** Строка перехода к оформлению профиля. */
@Composable
fun ProfileCosmeticsEntryRow(
    layoutLabel: String,
    styleLabel: String,
    avatarUrl: String?,
    displayName: String,
    frameId: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The light flag only lowers the tint alphas, for example an accent top of 0.20 instead of
    // 0.26, while the 2 dp half-alpha accent border is the same in both themes.
    val light = isQchatLightTheme()
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        brandAccent.copy(alpha = if (light) 0.20f else 0.26f),
                        Color.White.copy(alpha = if (light) 0.10f else 0.07f)
                    )
                ),
                shape
            )
            .border(2.dp, brandAccent.copy(alpha = 0.50f), shape)
            .clickable(onClick = onClick)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ifBlank replaces both empty and whitespace-only names with "?", so Avatar always
            // receives a visible name; avatarUrl and frameId are passed on unchanged, including
            // null.
            Avatar(
                name = displayName.ifBlank { "?" },
                size = 52.dp,
                avatarUrl = avatarUrl,
                frame = frameId,
                illustratedPreview = true
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the texts only the width left after the 52 dp avatar, the 12 dp
            // spacer and the 24 dp chevron, so long labels shrink instead of pushing the icons off
            // the row.
            Column(Modifier.weight(1f)) {
                Text(
                    "Оформление профиля",
                    color = brandAccent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // Both labels share a single line, joined by a middle dot; maxLines 1 cuts off
                // text that does not fit.
                Text(
                    "$layoutLabel · $styleLabel",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 12.sp,
                    maxLines = 1
                )
                Text(
                    "Стиль · обложка · рамки · цвет ника",
                    color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.88f),
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
            // The chevron has no content description because the whole row is the click target.
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = brandAccent
            )
        }
    }
}

/** Переход к экрану «Как видят другие» (полный предпросмотр профиля). */
@Composable
fun ProfileCosmeticsPreviewEntryRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shimmer: Boolean = true
) {
    // The three-stop gradient starts with a fixed violet, then brandAccent, then faint white; dark
    // theme uses stronger alphas at each stop, for example 0.30 instead of 0.22 for the violet.
    val light = isQchatLightTheme()
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF7C5CFF).copy(alpha = if (light) 0.22f else 0.30f),
                        brandAccent.copy(alpha = if (light) 0.18f else 0.24f),
                        Color.White.copy(alpha = if (light) 0.08f else 0.06f)
                    )
                ),
                shape
            )
            .border(2.dp, brandAccent.copy(alpha = 0.58f), shape)
            .clickable(onClick = onClick)
    ) {
        // The shimmer is emitted before the Row, so it runs under the icon and texts; callers can
        // pass false to turn it off.
        if (shimmer) {
            LiquidGlassShimmerOverlay()
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Circular 44 dp badge whose accent background and border share CircleShape, so the 22
            // dp eye icon sits centred in a matching ring.
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(brandAccent.copy(alpha = 0.22f))
                    .border(1.dp, brandAccent.copy(alpha = 0.45f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Visibility, null, Modifier.size(22.dp), tint = brandAccent)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "Как видят другие",
                    color = brandAccent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Открыть превью профиля",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 12.sp
                )
                // This hint is the only line in either entry row allowed two lines, so the row
                // grows taller when the hint wraps.
                Text(
                    "Настроили оформление — посмотрите карточку в «Инфо»",
                    color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.88f),
                    fontSize = 11.sp,
                    maxLines = 2
                )
            }
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = brandAccent
            )
        }
    }
}
