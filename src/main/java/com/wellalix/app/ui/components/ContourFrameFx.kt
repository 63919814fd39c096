/*
 * Draws animated decorations on the outline of a frame, either a circle centred in the draw area
 * or a rounded rectangle filling it, using Compose drawing calls only. Callers pass an effect id
 * and two phases. progress becomes an angle or a distance along the rim for moving heads, and
 * pulse feeds softPulse or heartBeat for breathing size and alpha. drawCircleEffect and
 * drawRoundRectEffect send each id to a private DrawScope extension. Rectangle effects that follow
 * the rim rebuild an inset path on every call and walk it with android.graphics.PathMeasure.
 * Nothing is kept between calls, so a frame depends only on its arguments and the scope size.
 */
package com.wellalix.app.ui.components

import android.graphics.PathMeasure
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

/** Чистые компоузные анимации по контуру кадра (не ассет, не Lottie). */
object ContourFrameFx {
    /**
     * supportsCircle and supportsPlate both test against these 32 ids, and each id has a branch in
     * both drawCircleEffect and drawRoundRectEffect. An id added here without those branches would
     * be reported as supported yet draw nothing.
     */
    private val CIRCLE_FX_IDS = setOf(
        "bolt",
        "aura",
        "spark",
        "plasma",
        "hearts",
        "rainbow",
        "comet",
        "halo",
        "stardust",
        "vortex",
        "cloud",
        "mist",
        "thunder",
        "storm",
        "capo",
        "cigar",
        "noir",
        "qubi",
        "qubi_glow",
        "bubble",
        "hairdresser",
        "nails",
        "barber",
        "barista",
        "doctor",
        "auto",
        "comic_boom",
        "comic_dots",
        "comic_panel",
        "comic_hero",
        "comic_speed",
        "comic_ink",
    )

    /**
     * Null, empty and whitespace-only ids return false before the lookup. Otherwise the match is
     * exact and case-sensitive, so "Bolt" is rejected.
     */
    fun supportsCircle(frameId: String?): Boolean =
        !frameId.isNullOrBlank() && frameId in CIRCLE_FX_IDS

    /**
     * Uses the same test against the same set as supportsCircle, so every circle effect is also
     * offered for rounded plates.
     */
    fun supportsPlate(plateId: String?): Boolean =
        !plateId.isNullOrBlank() && plateId in CIRCLE_FX_IDS

    /**
     * Draws one frame of the circle effect for frameId around the centre of the draw area. radius
     * is the ring radius and stroke is the base line width that each effect scales. progress is
     * read as a fraction of a turn, with angles running clockwise from the right because y points
     * down. So 0.25 puts a moving head at 90°, straight below the centre. pulse only drives
     * breathing, and effects such as capo or hearts ignore progress entirely.
     */
    fun drawCircleEffect(
        scope: DrawScope,
        frameId: String?,
        progress: Float,
        pulse: Float,
        radius: Float,
        stroke: Float,
    ) {
        // The when has no else, so null or an unknown id draws nothing. The last two branches both
        // reach drawCirclePulseRing, which then chooses a gradient by id.
        when (frameId) {
            "bolt" -> scope.drawCircleBolt(progress, radius, stroke)
            "aura" -> scope.drawCircleAura(progress, radius, stroke)
            "spark" -> scope.drawCircleSparks(progress, pulse, radius, stroke)
            "plasma" -> scope.drawCirclePlasma(progress, radius, stroke)
            "hearts" -> scope.drawCircleHearts(pulse, radius, stroke)
            "bubble" -> scope.drawCircleBubbles(pulse, radius, stroke)
            "thunder" -> scope.drawCircleThunder(progress, pulse, radius, stroke)
            "storm" -> scope.drawCircleStorm(progress, pulse, radius, stroke)
            "capo" -> scope.drawCircleCapo(pulse, radius, stroke)
            "cigar" -> scope.drawCircleCigar(pulse, radius, stroke)
            "noir" -> scope.drawCircleNoir(pulse, radius, stroke)
            "qubi" -> scope.drawCircleQubi(pulse, radius, stroke)
            "qubi_glow" -> scope.drawCircleQubiGlow(pulse, radius, stroke)
            "cloud" -> scope.drawCircleClouds(pulse, radius, stroke)
            "mist" -> scope.drawCircleMist(pulse, radius, stroke)
            "hairdresser", "nails", "barber", "barista", "doctor", "auto",
            "comic_boom", "comic_dots", "comic_panel", "comic_hero", "comic_speed", "comic_ink",
            -> scope.drawCirclePulseRing(frameId, pulse, radius, stroke)
            "rainbow", "halo", "comet", "stardust", "vortex" -> scope.drawCirclePulseRing(frameId, pulse, radius, stroke)
        }
    }

    /**
     * Rounded-rectangle counterpart of drawCircleEffect. The shape fills the whole draw area, and
     * corner is the corner radius in pixels. Rim-following effects turn progress into a distance
     * along the rim rather than an angle, so a head covers the perimeter once as progress goes
     * from 0 to 1.
     */
    fun drawRoundRectEffect(
        scope: DrawScope,
        plateId: String?,
        progress: Float,
        pulse: Float,
        corner: Float,
        stroke: Float,
    ) {
        // As in the circle dispatcher, an id without a branch, null included, draws nothing.
        when (plateId) {
            "bolt" -> scope.drawRectBolt(progress, corner, stroke)
            "aura" -> scope.drawRectAura(progress, corner, stroke)
            "spark" -> scope.drawRectSparks(progress, pulse, corner, stroke)
            "plasma" -> scope.drawRectPlasma(progress, corner, stroke)
            "hearts" -> scope.drawRectHearts(pulse, corner, stroke)
            "bubble" -> scope.drawRectBubbles(pulse, corner, stroke)
            "thunder" -> scope.drawRectThunder(progress, pulse, corner, stroke)
            "storm" -> scope.drawRectStorm(progress, pulse, corner, stroke)
            "capo" -> scope.drawRectCapo(pulse, corner, stroke)
            "cigar" -> scope.drawRectCigar(pulse, corner, stroke)
            "noir" -> scope.drawRectNoir(pulse, corner, stroke)
            "qubi" -> scope.drawRectQubi(pulse, corner, stroke)
            "qubi_glow" -> scope.drawRectQubiGlow(pulse, corner, stroke)
            "cloud" -> scope.drawRectClouds(pulse, corner, stroke)
            "mist" -> scope.drawRectMist(pulse, corner, stroke)
            "hairdresser", "nails", "barber", "barista", "doctor", "auto",
            "comic_boom", "comic_dots", "comic_panel", "comic_hero", "comic_speed", "comic_ink",
            -> scope.drawRectPulseRing(plateId, pulse, corner, stroke)
            "rainbow", "halo", "comet", "stardust", "vortex" -> scope.drawRectPulseRing(plateId, pulse, corner, stroke)
        }
    }

    /**
     * Builds a new sweep gradient on each call, so one is created every time a pulse ring is
     * drawn. Each list repeats its first stop at the end so the colours close without a seam where
     * the sweep wraps. Ids without a branch of their own, such as "rainbow", "hairdresser" or
     * "auto", get the nine-stop default list.
     */
    private fun pulseBrush(id: String): Brush = when (id) {
        "comet" -> Brush.sweepGradient(
            listOf(
                Color(0xFFFEF08A),
                Color(0xFFFACC15),
                Color(0xFF38BDF8),
                Color(0xFFA855F7),
                Color(0xFFFEF08A),
            ),
        )
        "halo" -> Brush.sweepGradient(
            listOf(
                Color(0xFF67E8F9),
                Color(0xFFC4B5FD),
                Color(0xFFF9A8D4),
                Color(0xFF67E8F9),
            ),
        )
        "stardust" -> Brush.sweepGradient(
            listOf(
                Color(0xFFFFF7ED),
                Color(0xFFFBBF24),
                Color(0xFFFB7185),
                Color(0xFFFFF7ED),
            ),
        )
        "vortex" -> Brush.sweepGradient(
            listOf(
                Color(0xFF22D3EE),
                Color(0xFFA855F7),
                Color(0xFFEC4899),
                Color(0xFF22D3EE),
            ),
        )
        "cloud" -> Brush.sweepGradient(
            listOf(
                Color(0xFFF8FAFC),
                Color(0xFFE2E8F0),
                Color(0xFF94A3B8),
                Color(0xFFF8FAFC),
            ),
        )
        "mist" -> Brush.sweepGradient(
            listOf(
                Color(0xFFCBD5E1),
                Color(0xFFA5B4FC),
                Color(0xFFE0E7FF),
                Color(0xFFCBD5E1),
            ),
        )
        "thunder" -> Brush.sweepGradient(
            listOf(
                Color(0xFF7C3AED),
                Color(0xFF1E1B4B),
                Color(0xFFFACC15),
                Color(0xFF7C3AED),
            ),
        )
        "storm" -> Brush.sweepGradient(
            listOf(
                Color(0xFF64748B),
                Color(0xFF38BDF8),
                Color(0xFF1E293B),
                Color(0xFF64748B),
            ),
        )
        "capo" -> Brush.sweepGradient(
            listOf(
                Color(0xFFFDE68A),
                Color(0xFF0F0F0F),
                Color(0xFFD97706),
                Color(0xFFFDE68A),
            ),
        )
        "cigar" -> Brush.sweepGradient(
            listOf(
                Color(0xFF78350F),
                Color(0xFFFBBF24),
                Color(0xFF451A03),
                Color(0xFF78350F),
            ),
        )
        "noir" -> Brush.sweepGradient(
            listOf(
                Color(0xFFE5E5E5),
                Color(0xFF525252),
                Color(0xFFFACC15),
                Color(0xFFE5E5E5),
            ),
        )
        "qubi" -> Brush.sweepGradient(
            listOf(
                Color(0xFF5EEAD4),
                Color(0xFF2DD4BF),
                Color(0xFF99F6E4),
                Color(0xFF5EEAD4),
            ),
        )
        "qubi_glow" -> Brush.sweepGradient(
            listOf(
                Color(0xFF2DD4BF),
                Color(0xFFA7F3D0),
                Color(0xFF67E8F9),
                Color(0xFF2DD4BF),
            ),
        )
        "bubble" -> Brush.sweepGradient(
            listOf(
                Color(0xFF67E8F9),
                Color(0xFFA5F3FC),
                Color(0xFFFFFFFF),
                Color(0xFF67E8F9),
            ),
        )
        "comic_ink" -> Brush.sweepGradient(
            listOf(
                Color(0xFFFFF8E6),
                Color(0xFF141414),
                Color(0xFF00C8FF),
                Color(0xFFFFF8E6),
            ),
        )
        "comic_panel" -> Brush.sweepGradient(
            listOf(
                Color(0xFF28B4FF),
                Color(0xFFFF3250),
                Color(0xFF28B4FF),
            ),
        )
        "comic_speed" -> Brush.sweepGradient(
            listOf(
                Color(0xFFFFE628),
                Color(0xFFFF5028),
                Color(0xFF50C8FF),
                Color(0xFFFFE628),
            ),
        )
        "comic_boom" -> Brush.sweepGradient(
            listOf(
                Color(0xFFFFD60A),
                Color(0xFFDC1E28),
                Color(0xFFFFD60A),
            ),
        )
        "comic_dots" -> Brush.sweepGradient(
            listOf(
                Color(0xFFFFD60A),
                Color(0xFF1A1A1A),
                Color(0xFFFFD60A),
            ),
        )
        "comic_hero" -> Brush.sweepGradient(
            listOf(
                Color(0xFFC81024),
                Color(0xFF143CAA),
                Color(0xFFFFDC28),
                Color(0xFFC81024),
            ),
        )
        else -> Brush.sweepGradient(
            listOf(
                Color(0xFFEF4444),
                Color(0xFFF59E0B),
                Color(0xFFEAB308),
                Color(0xFF22C55E),
                Color(0xFF06B6D4),
                Color(0xFF3B82F6),
                Color(0xFFA855F7),
                Color(0xFFEC4899),
                Color(0xFFEF4444),
            ),
        )
    }

    /** Ровный мягкий пульс 0.35 … 1.0 — без тряски. */
    private fun softPulse(phase: Float): Float {
        // sin over a phase span of 1 gives -1..1, which is mapped here to 0..1. Phase 0 gives 0.5,
        // phase 0.25 gives 1 and phase 0.75 gives 0. Any phase works because sin is periodic.
        val eased = (sin(phase * 2.0 * Math.PI).toFloat() * 0.5f + 0.5f)
        // Maps 0..1 onto 0.35..1 so the breath never fades out. Phase 0 gives 0.675, the peak
        // gives 1.0 and the trough gives 0.35.
        return 0.35f + 0.65f * eased
    }

    // —— Цветной градиент + пульс по базовому радиусу —————————————

    private fun DrawScope.drawCirclePulseRing(id: String, pulse: Float, radius: Float, stroke: Float) {
        // One brush serves both rings, so the halo and the core share the same colour order around
        // the circle.
        val brush = pulseBrush(id)
        // With breath in 0.35..1, the halo alpha below runs from about 0.26 to 0.40, and the core
        // alpha runs from about 0.71 to 1.0.
        val breath = softPulse(pulse)
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The wide faint halo, 2.5 times the stroke, is drawn first so the narrower core drawn
        // next sits on top of it.
        drawCircle(
            brush = brush,
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 2.5f),
            alpha = 0.18f + 0.22f * breath,
        )
        // Core width swells from 1.0875 to 1.25 times the stroke as breath goes from 0.35 to 1.
        drawCircle(
            brush = brush,
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * (1f + 0.25f * breath)),
            alpha = 0.55f + 0.45f * breath,
        )
    }

    /**
     * Rectangle version of drawCirclePulseRing, with the same two-pass halo and core at slightly
     * smaller width factors of 2.4 and 0.2.
     */
    private fun DrawScope.drawRectPulseRing(id: String, pulse: Float, corner: Float, stroke: Float) {
        val brush = pulseBrush(id)
        val breath = softPulse(pulse)
        // Half the stroke is inset on each side and the size shrinks by one stroke, so the core
        // line lies inside the bounds. For example, a 100 x 60 area with stroke 4 gives top-left
        // (2, 2) and size 96 x 56. The halo is 2.4 strokes wide and still reaches past the edges.
        val inset = stroke / 2f
        // coerceAtLeast(1f) keeps the size positive when the stroke is as wide as the area or
        // wider.
        val rectSize = Size(
            (size.width - stroke).coerceAtLeast(1f),
            (size.height - stroke).coerceAtLeast(1f),
        )
        drawRoundRect(
            brush = brush,
            topLeft = Offset(inset, inset),
            size = rectSize,
            cornerRadius = CornerRadius(corner),
            style = Stroke(width = stroke * 2.4f),
            alpha = 0.18f + 0.22f * breath,
        )
        drawRoundRect(
            brush = brush,
            topLeft = Offset(inset, inset),
            size = rectSize,
            cornerRadius = CornerRadius(corner),
            style = Stroke(width = stroke * (1f + 0.2f * breath)),
            alpha = 0.55f + 0.45f * breath,
        )
    }

    /**
     * Draws ten puffs spaced 36° apart around a faint base ring, starting at -90°, the top of the
     * circle.
     */
    private fun DrawScope.drawCircleClouds(pulse: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val n = 10
        val breath = softPulse(pulse)
        // The base ring alpha breathes between about 0.42 and 0.55 with the shared breath.
        drawCircle(
            color = Color(0xFFE2E8F0).copy(alpha = 0.35f + 0.2f * breath),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 1.6f),
        )
        for (i in 0 until n) {
            val a = (i.toFloat() / n.toFloat()) * 360f - 90f
            val rad = Math.toRadians(a.toDouble())
            val center = Offset(
                cx + cos(rad).toFloat() * radius,
                cy + sin(rad).toFloat() * radius,
            )
            // Each puff's phase is shifted by 0.09 so the swell travels round the ring. For
            // example, puff 3 at pulse 0.9 uses phase (0.9 + 0.27) % 1 = 0.17.
            val p = softPulse((pulse + i * 0.09f) % 1f)
            // Puff radius runs from about 2.5 to 3.1 strokes.
            val r = stroke * (2.2f + 0.9f * p)
            // Each puff is three stacked circles: a body, a smaller shade shifted right and down,
            // and a highlight shifted left and up. The drawing order keeps the highlight on top.
            drawCircle(
                color = Color(0xFFF8FAFC).copy(alpha = 0.92f),
                radius = r,
                center = center,
            )
            drawCircle(
                color = Color(0xFFCBD5E1).copy(alpha = 0.45f),
                radius = r * 0.55f,
                center = center + Offset(r * 0.25f, r * 0.1f),
            )
            drawCircle(
                color = Color.White.copy(alpha = 0.7f),
                radius = r * 0.35f,
                center = center + Offset(-r * 0.2f, -r * 0.15f),
            )
        }
    }

    /**
     * Draws three concentric breathing rings that straddle the base radius, then twelve small
     * motes drifting round it.
     */
    private fun DrawScope.drawCircleMist(pulse: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val breath = softPulse(pulse)
        val layers = listOf(
            Color(0xFFC4B5FD),
            Color(0xFF93C5FD),
            Color(0xFFF9A8D4),
            Color(0xFFFDE68A),
        )
        // Layer i sits at radius + (i - 1) * 0.55 strokes, so one ring lies inside the base
        // radius, one on it and one outside it. Each outer layer is 0.04 fainter and 0.25 strokes
        // thinner, so widths go 1.8, 1.55 and 1.3.
        for (i in 0..2) {
            val c = layers[i % layers.size]
            val layerRadius = radius + stroke * (i - 1) * 0.55f
            drawCircle(
                color = c.copy(alpha = 0.22f + 0.18f * breath - i * 0.04f),
                radius = layerRadius,
                center = Offset(cx, cy),
                style = Stroke(width = stroke * (1.8f - i * 0.25f)),
            )
        }
        val motes = 12
        for (k in 0 until motes) {
            // The motes are spaced 30° apart and rotate by a further 20° as pulse goes from 0 to
            // 1.
            val ang = (k.toFloat() / motes) * 360f + pulse * 20f
            val rad = Math.toRadians(ang.toDouble())
            val center = Offset(
                cx + cos(rad).toFloat() * radius,
                cy + sin(rad).toFloat() * radius,
            )
            // Each mote's phase is shifted by 0.07. Its radius is 0.35 + 0.45p strokes and its
            // alpha is 0.35 + 0.55p, with p from softPulse.
            val p = softPulse((pulse + k * 0.07f) % 1f)
            drawCircle(
                color = Color.White.copy(alpha = 0.35f + 0.55f * p),
                radius = stroke * (0.35f + 0.45f * p),
                center = center,
            )
        }
    }

    /**
     * Draws a dark wide ring under a breathing ring, then two lightning arcs driven by progress.
     */
    private fun DrawScope.drawCircleThunder(progress: Float, pulse: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val breath = softPulse(pulse)
        drawCircle(
            color = Color(0xFF1E1B4B).copy(alpha = 0.55f),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 2.2f),
        )
        drawCircle(
            color = Color(0xFF7C3AED).copy(alpha = 0.45f + 0.35f * breath),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 1.15f),
        )
        // base is the progress angle. The first arc spans base - 40 to base, so it ends at the
        // moving point. The second starts 160° ahead and spans 36°, which keeps the two bolts on
        // roughly opposite sides.
        val base = progress * 360f
        drawLightningArc(cx, cy, radius, base - 40f, 40f, Color(0xFFFACC15), stroke * 1.1f)
        drawLightningArc(cx, cy, radius, base + 160f, 36f, Color(0xFFC4B5FD), stroke * 0.9f)
    }

    /**
     * Works like thunder with a single lightning arc, plus fourteen short rain dashes laid across
     * the rim.
     */
    private fun DrawScope.drawCircleStorm(progress: Float, pulse: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val breath = softPulse(pulse)
        drawCircle(
            color = Color(0xFF312E81).copy(alpha = 0.65f),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 2.4f),
        )
        drawCircle(
            color = Color(0xFF6366F1).copy(alpha = 0.4f + 0.35f * breath),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke),
        )
        // Draws a 28° arc ending at the progress angle.
        drawLightningArc(cx, cy, radius, progress * 360f - 28f, 28f, Color(0xFFE0E7FF), stroke * 0.85f)
        val rain = 14
        for (i in 0 until rain) {
            // капли медленно смещаются по кругу вместе с прогрессом
            val a = i * (360f / rain) + 40f * progress
            val rad = Math.toRadians(a.toDouble())
            val base = Offset(cx + cos(rad).toFloat() * radius, cy + sin(rad).toFloat() * radius)
            // normal is a unit vector turned 0.6 rad from the radial direction. Every dash
            // therefore crosses the rim at the same tilt rather than pointing at the centre.
            val normal = Offset(cos(rad + 0.6).toFloat(), sin(rad + 0.6).toFloat())
            // Each dash runs 1.4 strokes either side of its rim point, 2.8 strokes in all.
            val len = stroke * 1.4f
            drawLine(
                color = Color(0xFFA5B4FC).copy(alpha = 0.55f),
                start = base - normal * len,
                end = base + normal * len,
                strokeWidth = stroke * 0.35f,
                cap = StrokeCap.Round,
            )
        }
    }

    /**
     * Draws a static ornament in which only the inner ring's alpha breathes, from about 0.90 to
     * 1.0.
     */
    private fun DrawScope.drawCircleCapo(pulse: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val breath = softPulse(pulse)
        drawCircle(
            color = Color(0xFF0A0A0A),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 1.35f),
        )
        drawCircle(
            color = Color(0xFFFDE68A).copy(alpha = 0.85f + 0.15f * breath),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 0.55f),
        )
        // Angles run clockwise from the right, so the arc from 200° to 255° lies on the upper
        // left.
        val arcStart = 200f
        drawArc(
            color = Color(0xFFD97706).copy(alpha = 0.95f),
            startAngle = arcStart,
            sweepAngle = 55f,
            useCenter = false,
            topLeft = Offset(cx - radius, cy - radius),
            size = Size(radius * 2f, radius * 2f),
            style = Stroke(width = stroke * 1.1f, cap = StrokeCap.Round),
        )
        // The dot is placed at 230° on the ring, inside the span of the arc above. A small bright
        // centre is drawn over a larger dark disc.
        val ringPos = Math.toRadians(230.0)
        val ring = Offset(cx + cos(ringPos).toFloat() * radius, cy + sin(ringPos).toFloat() * radius)
        drawCircle(color = Color(0xFF111111), radius = stroke * 1.8f, center = ring)
        drawCircle(color = Color(0xFFFBBF24), radius = stroke * 0.55f, center = ring)
    }

    /**
     * Draws a static dark ring with a thin breathing inner line and a 70° arc from 40° to 110°.
     * The arc crosses the lower part of the ring, passing straight down at 90°.
     */
    private fun DrawScope.drawCircleCigar(pulse: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val breath = softPulse(pulse)
        drawCircle(
            color = Color(0xFF451A03),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 1.5f),
        )
        drawCircle(
            color = Color(0xFFFBBF24).copy(alpha = 0.8f + 0.2f * breath),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 0.5f),
        )
        drawArc(
            color = Color(0xFF78350F),
            startAngle = 40f,
            sweepAngle = 70f,
            useCenter = false,
            topLeft = Offset(cx - radius, cy - radius),
            size = Size(radius * 2f, radius * 2f),
            style = Stroke(width = stroke * 1.25f, cap = StrokeCap.Round),
        )
    }

    /**
     * Draws a static two-line ring plus a 40° accent arc from -30° to 10°, across the right-hand
     * side.
     */
    private fun DrawScope.drawCircleNoir(pulse: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val breath = softPulse(pulse)
        drawCircle(
            color = Color(0xFF262626),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 1.2f),
        )
        drawCircle(
            color = Color(0xFFE5E5E5).copy(alpha = 0.75f + 0.2f * breath),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 0.45f),
        )
        drawArc(
            color = Color(0xFFFACC15),
            startAngle = -30f,
            sweepAngle = 40f,
            useCenter = false,
            topLeft = Offset(cx - radius, cy - radius),
            size = Size(radius * 2f, radius * 2f),
            style = Stroke(width = stroke * 0.7f, cap = StrokeCap.Round),
        )
    }

    /**
     * Draws a ring with three decorations built from stacked discs: a pair of blobs at -90° ± 28°,
     * either side of the top, and one at 90°, the bottom.
     */
    private fun DrawScope.drawCircleQubi(pulse: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val breath = softPulse(pulse)
        drawCircle(
            color = Color(0xFF2DD4BF).copy(alpha = 0.9f),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 2.1f),
        )
        drawCircle(
            color = Color(0xFF99F6E4).copy(alpha = 0.55f + 0.35f * breath),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 0.7f),
        )
        for (sign in listOf(-1f, 1f)) {
            val shoulderAng = Math.toRadians((-90.0 + sign * 28.0))
            // The pair sits 2.8 strokes outside the ring. A third disc on the ring itself, at the
            // same angle, links each blob to it.
            val earRadius = radius + stroke * 2.8f
            val sx = cx + cos(shoulderAng).toFloat() * earRadius
            val sy = cy + sin(shoulderAng).toFloat() * earRadius
            drawCircle(color = Color(0xFF14B8A6), radius = stroke * 1.5f, center = Offset(sx, sy))
            drawCircle(color = Color(0xFFFDA4AF).copy(alpha = 0.85f), radius = stroke * 0.55f, center = Offset(sx, sy))
            drawCircle(
                color = Color(0xFF2DD4BF),
                radius = stroke * 0.9f,
                center = Offset(cx + cos(shoulderAng).toFloat() * radius, cy + sin(shoulderAng).toFloat() * radius),
            )
        }
        // hornAng of 90° puts this blob straight below the centre, on the ring. The two small dots
        // sit 0.55 strokes either side of it and slightly lower.
        val hornAng = Math.toRadians(90.0)
        val hx = cx + cos(hornAng).toFloat() * radius
        val hy = cy + sin(hornAng).toFloat() * radius
        drawCircle(color = Color(0xFF5EEAD4), radius = stroke * 1.7f, center = Offset(hx, hy))
        drawCircle(color = Color(0xFFFDA4AF).copy(alpha = 0.8f), radius = stroke * 0.35f, center = Offset(hx - stroke * 0.55f, hy + stroke * 0.15f))
        drawCircle(color = Color(0xFFFDA4AF).copy(alpha = 0.8f), radius = stroke * 0.35f, center = Offset(hx + stroke * 0.55f, hy + stroke * 0.15f))
    }

    /**
     * Draws three concentric strokes with no moving parts: a wide breathing glow pushed 1.2
     * strokes outward, a solid ring and a thin inner line.
     */
    private fun DrawScope.drawCircleQubiGlow(pulse: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val breath = softPulse(pulse)
        val glow = Color(0xFF67E8F9)
        drawCircle(
            color = glow.copy(alpha = 0.2f + 0.25f * breath),
            radius = radius + stroke * 1.2f,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 3.2f),
        )
        drawCircle(
            color = Color(0xFF2DD4BF).copy(alpha = 0.75f + 0.25f * breath),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 1.4f),
        )
        drawCircle(
            color = Color(0xFFA7F3D0).copy(alpha = 0.7f),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 0.55f),
        )
    }

    /**
     * Draws nine bubbles starting from the top at 40° spacing, each phase shifted by 0.11. Radius
     * runs from about 1.7 to 2.4 strokes, and each bubble gets a highlight offset up and to the
     * left.
     */
    private fun DrawScope.drawCircleBubbles(pulse: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        drawCircle(
            color = Color(0xFF67E8F9).copy(alpha = 0.35f),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 0.7f),
        )
        val bubbles = 9
        for (i in 0 until bubbles) {
            val a = (i.toFloat() / bubbles) * 360f - 90f
            val rad = Math.toRadians(a.toDouble())
            val center = Offset(
                cx + cos(rad).toFloat() * radius,
                cy + sin(rad).toFloat() * radius,
            )
            val phase = (pulse + i * 0.11f) % 1f
            val p = softPulse(phase)
            val r = stroke * (1.3f + 1.1f * p)
            drawCircle(Color(0xFFA5F3FC).copy(alpha = 0.55f + 0.35f * p), r, center)
            drawCircle(Color.White.copy(alpha = 0.65f), r * 0.35f, center + Offset(-r * 0.25f, -r * 0.25f))
        }
    }

    /**
     * Places ten puffs at equal distances along the rim path instead of at angles, so spacing
     * stays even along both the straight sides and the corners.
     */
    private fun DrawScope.drawRectClouds(pulse: Float, corner: Float, stroke: Float) {
        drawRoundRectRim(Color(0xFFE2E8F0).copy(alpha = 0.4f), corner, stroke * 1.2f)
        val path = rimAndroidPath(corner)
        // android.graphics.PathMeasure needs a platform Path, which is why the rim is built
        // through rimAndroidPath. The round-rect contour is already closed, so forceClosed is
        // false.
        val measure = PathMeasure(path, false)
        // coerceAtLeast(1f) keeps the length positive even for a degenerate rim.
        val length = measure.length.coerceAtLeast(1f)
        // One two-element buffer is reused for every point. getPosTan writes x and y into it, and
        // the null tangent array skips the tangent.
        val pos = FloatArray(2)
        val n = 10
        for (i in 0 until n) {
            // Puff i sits at i/10 of the perimeter. For example, on a 600 px rim, puff 3 is 180 px
            // from the path's starting point.
            val d = (i.toFloat() / n) * length
            measure.getPosTan(d, pos, null)
            val breath = softPulse((pulse + i * 0.08f) % 1f)
            val r = stroke * (2f + 0.8f * breath)
            val center = Offset(pos[0], pos[1])
            drawCircle(Color(0xFFF8FAFC).copy(alpha = 0.92f), r, center)
            drawCircle(Color.White.copy(alpha = 0.65f), r * 0.4f, center + Offset(-r * 0.2f, -r * 0.15f))
        }
    }

    /**
     * Draws two stacked rims, then ten breathing motes spaced evenly along the rim path, each
     * phase shifted by 0.07.
     */
    private fun DrawScope.drawRectMist(pulse: Float, corner: Float, stroke: Float) {
        val breath = softPulse(pulse)
        drawRoundRectRim(Color(0xFFC4B5FD).copy(alpha = 0.35f + 0.2f * breath), corner, stroke * 1.6f)
        drawRoundRectRim(Color(0xFF93C5FD).copy(alpha = 0.4f), corner, stroke * 0.8f)
        val path = rimAndroidPath(corner)
        val measure = PathMeasure(path, false)
        val length = measure.length.coerceAtLeast(1f)
        val pos = FloatArray(2)
        val n = 10
        for (i in 0 until n) {
            val d = (i.toFloat() / n) * length
            measure.getPosTan(d, pos, null)
            val p = softPulse((pulse + i * 0.07f) % 1f)
            drawCircle(Color.White.copy(alpha = 0.4f + 0.5f * p), stroke * (0.4f + 0.4f * p), Offset(pos[0], pos[1]))
        }
    }

    /**
     * Draws two rim layers, then a chase whose head sits at progress along the rim with a trail of
     * 12% of the perimeter.
     */
    private fun DrawScope.drawRectThunder(progress: Float, pulse: Float, corner: Float, stroke: Float) {
        val breath = softPulse(pulse)
        drawRoundRectRim(Color(0xFF1E1B4B).copy(alpha = 0.7f), corner, stroke * 1.5f)
        drawRoundRectRim(Color(0xFF7C3AED).copy(alpha = 0.5f + 0.3f * breath), corner, stroke * 0.9f)
        drawPathChase(progress, corner, trail = 0.12f, Color(0xFFFACC15), Color(0xFFC4B5FD), stroke, jagged = true)
    }

    /**
     * Uses the same layering as drawRectThunder, with a shorter 10% trail and a thinner chase.
     */
    private fun DrawScope.drawRectStorm(progress: Float, pulse: Float, corner: Float, stroke: Float) {
        val breath = softPulse(pulse)
        drawRoundRectRim(Color(0xFF312E81).copy(alpha = 0.75f), corner, stroke * 1.7f)
        drawRoundRectRim(Color(0xFF6366F1).copy(alpha = 0.45f + 0.3f * breath), corner, stroke)
        drawPathChase(progress, corner, trail = 0.1f, Color(0xFFE0E7FF), Color(0xFFA5B4FC), stroke * 0.85f, jagged = true)
    }

    /**
     * Draws a static plate: a wide dark rim first, then a thin line over it whose alpha alone
     * breathes.
     */
    private fun DrawScope.drawRectCapo(pulse: Float, corner: Float, stroke: Float) {
        val breath = softPulse(pulse)
        drawRoundRectRim(Color(0xFF0A0A0A), corner, stroke * 1.2f)
        drawRoundRectRim(Color(0xFFFDE68A).copy(alpha = 0.85f + 0.15f * breath), corner, stroke * 0.5f)
    }

    private fun DrawScope.drawRectCigar(pulse: Float, corner: Float, stroke: Float) {
        val breath = softPulse(pulse)
        drawRoundRectRim(Color(0xFF451A03), corner, stroke * 1.3f)
        drawRoundRectRim(Color(0xFFFBBF24).copy(alpha = 0.8f + 0.2f * breath), corner, stroke * 0.45f)
    }

    /**
     * Draws three rims from widest to thinnest, so each narrower line lands on top of the one
     * before.
     */
    private fun DrawScope.drawRectNoir(pulse: Float, corner: Float, stroke: Float) {
        val breath = softPulse(pulse)
        drawRoundRectRim(Color(0xFF262626), corner, stroke * 1.1f)
        drawRoundRectRim(Color(0xFFE5E5E5).copy(alpha = 0.75f + 0.2f * breath), corner, stroke * 0.4f)
        drawRoundRectRim(Color(0xFFFACC15).copy(alpha = 0.7f), corner, stroke * 0.25f)
    }

    /**
     * Places blobs at fixed fractions of the rim length (8%, 18% and 55%) measured from the path's
     * starting point. Their positions therefore shift with the rectangle's proportions and corner
     * radius.
     */
    private fun DrawScope.drawRectQubi(pulse: Float, corner: Float, stroke: Float) {
        val breath = softPulse(pulse)
        drawRoundRectRim(Color(0xFF2DD4BF).copy(alpha = 0.9f), corner, stroke * 1.8f)
        drawRoundRectRim(Color(0xFF99F6E4).copy(alpha = 0.55f + 0.35f * breath), corner, stroke * 0.6f)
        val path = rimAndroidPath(corner)
        val measure = PathMeasure(path, false)
        val len = measure.length.coerceAtLeast(1f)
        val pos = FloatArray(2)
        measure.getPosTan(len * 0.08f, pos, null)
        drawCircle(Color(0xFF14B8A6), stroke * 1.4f, Offset(pos[0], pos[1]))
        measure.getPosTan(len * 0.18f, pos, null)
        drawCircle(Color(0xFF14B8A6), stroke * 1.4f, Offset(pos[0], pos[1]))
        measure.getPosTan(len * 0.55f, pos, null)
        drawCircle(Color(0xFF5EEAD4), stroke * 1.5f, Offset(pos[0], pos[1]))
        // Two small dots sit 0.4 strokes either side of the blob at 55%. They are drawn after it
        // so they stay visible.
        drawCircle(Color(0xFFFDA4AF).copy(alpha = 0.85f), stroke * 0.4f, Offset(pos[0] - stroke * 0.4f, pos[1]))
        drawCircle(Color(0xFFFDA4AF).copy(alpha = 0.85f), stroke * 0.4f, Offset(pos[0] + stroke * 0.4f, pos[1]))
    }

    /**
     * Draws three static widths from 2.6 down to 0.5 strokes, widest first. Only the outer glow
     * breathes, between about 0.34 and 0.50 alpha.
     */
    private fun DrawScope.drawRectQubiGlow(pulse: Float, corner: Float, stroke: Float) {
        val breath = softPulse(pulse)
        drawRoundRectRim(Color(0xFF67E8F9).copy(alpha = 0.25f + 0.25f * breath), corner, stroke * 2.6f)
        drawRoundRectRim(Color(0xFF2DD4BF).copy(alpha = 0.8f), corner, stroke * 1.2f)
        drawRoundRectRim(Color(0xFFA7F3D0).copy(alpha = 0.7f), corner, stroke * 0.5f)
    }

    /**
     * Draws eight bubbles evenly along the rim, with phases shifted by 0.11 and a radius of 1.2 +
     * p strokes.
     */
    private fun DrawScope.drawRectBubbles(pulse: Float, corner: Float, stroke: Float) {
        drawRoundRectRim(Color(0xFF67E8F9).copy(alpha = 0.35f), corner, stroke * 0.6f)
        val path = rimAndroidPath(corner)
        val measure = PathMeasure(path, false)
        val length = measure.length.coerceAtLeast(1f)
        val pos = FloatArray(2)
        val n = 8
        for (i in 0 until n) {
            val d = (i.toFloat() / n) * length
            measure.getPosTan(d, pos, null)
            val p = softPulse((pulse + i * 0.11f) % 1f)
            val r = stroke * (1.2f + 1f * p)
            val center = Offset(pos[0], pos[1])
            drawCircle(Color(0xFFA5F3FC).copy(alpha = 0.55f + 0.35f * p), r, center)
            drawCircle(Color.White.copy(alpha = 0.65f), r * 0.35f, center + Offset(-r * 0.25f, -r * 0.25f))
        }
    }

    /**
     * Draws a faint full ring, then two lightning arcs of 48° and 22° that end at the progress
     * angle, plus a head marker there. The shorter, wider arc is drawn second so it lies on top.
     */
    private fun DrawScope.drawCircleBolt(progress: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        drawCircle(
            color = Color(0xFF38BDF8).copy(alpha = 0.18f),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 0.55f),
        )
        val base = progress * 360f
        drawLightningArc(cx, cy, radius, base - 48f, 48f, Color(0xFF38BDF8), stroke * 0.85f)
        drawLightningArc(cx, cy, radius, base - 22f, 22f, Color(0xFFFEF08A), stroke * 1.15f)
        val headRad = Math.toRadians(base.toDouble())
        val head = Offset(
            cx + cos(headRad).toFloat() * radius,
            cy + sin(headRad).toFloat() * radius,
        )
        drawCircle(Color.White, stroke * 1.1f, head)
        // The larger translucent glow is drawn after the white core, so it tints the core rather
        // than sitting behind it.
        drawCircle(Color(0xFFFEF08A).copy(alpha = 0.55f), stroke * 2.2f, head)
    }

    /**
     * Draws a faint ring with two smooth arcs trailing the progress angle. A wide faint arc runs
     * from 70° to 15° behind the head, leaving a 15° gap. A brighter 22° arc ends at the head.
     */
    private fun DrawScope.drawCircleAura(progress: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        drawCircle(
            color = Color(0xFFC4B5FD).copy(alpha = 0.16f),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 0.7f),
        )
        val sweep = progress * 360f
        drawArc(
            color = Color(0xFF67E8F9).copy(alpha = 0.35f),
            startAngle = sweep - 70f,
            sweepAngle = 55f,
            useCenter = false,
            topLeft = Offset(cx - radius, cy - radius),
            size = Size(radius * 2f, radius * 2f),
            style = Stroke(width = stroke * 1.35f, cap = StrokeCap.Round),
        )
        drawArc(
            color = Color(0xFFF9A8D4).copy(alpha = 0.85f),
            startAngle = sweep - 22f,
            sweepAngle = 22f,
            useCenter = false,
            topLeft = Offset(cx - radius, cy - radius),
            size = Size(radius * 2f, radius * 2f),
            style = Stroke(width = stroke * 1.5f, cap = StrokeCap.Round),
        )
        val headRad = Math.toRadians(sweep.toDouble())
        val head = Offset(
            cx + cos(headRad).toFloat() * radius,
            cy + sin(headRad).toFloat() * radius,
        )
        drawCircle(Color(0xFFC4B5FD).copy(alpha = 0.55f), stroke * 2.4f, head)
        drawCircle(Color.White.copy(alpha = 0.7f), stroke * 0.9f, head)
    }

    /**
     * Draws three sparks at progress offsets of 0, 0.33 and 0.66, about 120° apart. Each has its
     * own heartBeat phase, shifted by 0.27, and a 14° lightning tail behind it.
     */
    private fun DrawScope.drawCircleSparks(progress: Float, pulse: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        drawCircle(
            color = Color(0xFFFBBF24).copy(alpha = 0.14f),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 0.5f),
        )
        val offsets = floatArrayOf(0f, 0.33f, 0.66f)
        for (i in offsets.indices) {
            // For example, at progress 0.5 the sparks sit at 180°, about 299° and about 58°, since
            // (0.5 + 0.66) % 1 is 0.16.
            val a = ((progress + offsets[i]) % 1f) * 360f
            val rad = Math.toRadians(a.toDouble())
            val spark = Offset(
                cx + cos(rad).toFloat() * radius,
                cy + sin(rad).toFloat() * radius,
            )
            // heartBeat rests at 0.12 for most of its cycle, so between beats the spark alpha
            // holds at 0.51.
            val p = heartBeat((pulse + i * 0.27f) % 1f)
            drawCircle(Color(0xFFFB7185).copy(alpha = 0.45f + 0.5f * p), stroke * 1.3f, spark)
            drawCircle(Color(0xFFFFF7ED).copy(alpha = 0.45f + 0.5f * p), stroke * 0.55f, spark)
            drawLightningArc(cx, cy, radius, a - 14f, 14f, Color(0xFFFBBF24).copy(alpha = 0.45f + 0.4f * p), stroke * 0.7f)
        }
    }

    /**
     * Draws two 36° arcs, each with a white dot at its angle. One sits at progress × 360° and
     * moves clockwise; the other sits at (1 - progress) × 360° and moves counter-clockwise. They
     * meet at 0° when progress is 0 and at 180° when it is 0.5.
     */
    private fun DrawScope.drawCirclePlasma(progress: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        drawCircle(
            color = Color(0xFFA855F7).copy(alpha = 0.14f),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = stroke * 0.5f),
        )
        // Here pulse is a local angle in degrees, not the pulse phase; this effect takes no pulse
        // parameter.
        val pulse = progress * 360f
        val inverse = (1f - progress) * 360f
        drawLightningArc(cx, cy, radius, pulse - 36f, 36f, Color(0xFF22D3EE), stroke)
        drawLightningArc(cx, cy, radius, inverse - 36f, 36f, Color(0xFFEC4899), stroke)
        val headRad = Math.toRadians(pulse.toDouble())
        val tailRad = Math.toRadians(inverse.toDouble())
        drawCircle(
            Color.White,
            stroke * 0.95f,
            Offset(cx + cos(headRad).toFloat() * radius, cy + sin(headRad).toFloat() * radius),
        )
        drawCircle(
            Color.White,
            stroke * 0.95f,
            Offset(cx + cos(tailRad).toFloat() * radius, cy + sin(tailRad).toFloat() * radius),
        )
    }

    /**
     * Draws seven hearts starting from the top at about 51° spacing, each phase shifted by 0.137
     * so the beats ripple round. Size runs from about 1.77 strokes at rest to 3 at the peak.
     */
    private fun DrawScope.drawCircleHearts(pulse: Float, radius: Float, stroke: Float) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val count = 7
        for (i in 0 until count) {
            val a = (i.toFloat() / count) * 360f - 90f
            val rad = Math.toRadians(a.toDouble())
            val centre = Offset(
                cx + cos(rad).toFloat() * radius,
                cy + sin(rad).toFloat() * radius,
            )
            val beat = heartBeat((pulse + i * 0.137f) % 1f)
            val heartSize = stroke * (1.6f + beat * 1.4f)
            drawHeart(centre, heartSize, Color(0xFFFB7185).copy(alpha = 0.35f + 0.55f * beat))
            // A smaller pale heart, at 55% of the size, is drawn inside each one.
            drawHeart(centre, heartSize * 0.55f, Color(0xFFFFF1F2).copy(alpha = 0.5f + 0.45f * beat))
        }
    }

    /**
     * Draws a faint rim under a jagged chase with a 14% trail.
     */
    private fun DrawScope.drawRectBolt(progress: Float, corner: Float, stroke: Float) {
        drawRoundRectRim(Color(0xFF38BDF8).copy(alpha = 0.18f), corner, stroke * 0.5f)
        drawPathChase(progress, corner, trail = 0.14f, Color(0xFFFEF08A), Color(0xFF38BDF8), stroke, jagged = true)
    }

    /**
     * Draws a faint rim under a smooth chase with a 22% trail and a stroke 1.15 times the base.
     */
    private fun DrawScope.drawRectAura(progress: Float, corner: Float, stroke: Float) {
        drawRoundRectRim(Color(0xFFC4B5FD).copy(alpha = 0.16f), corner, stroke * 0.55f)
        drawPathChase(progress, corner, trail = 0.22f, Color(0xFFF9A8D4), Color(0xFF67E8F9), stroke * 1.15f, jagged = false)
    }

    /**
     * Draws three short chases with 6% trails at progress offsets of a third. Each chase's colours
     * and width follow its own heartBeat phase, with width going from about 0.75 to 1.1 strokes.
     */
    private fun DrawScope.drawRectSparks(progress: Float, pulse: Float, corner: Float, stroke: Float) {
        drawRoundRectRim(Color(0xFFFBBF24).copy(alpha = 0.14f), corner, stroke * 0.45f)
        val offsets = floatArrayOf(0f, 0.33f, 0.66f)
        for (i in offsets.indices) {
            val offset = (progress + offsets[i]) % 1f
            val p = heartBeat((pulse + i * 0.27f) % 1f)
            drawPathChase(
                offset,
                corner,
                trail = 0.06f,
                Color(0xFFFFF7ED).copy(alpha = 0.5f + 0.5f * p),
                Color(0xFFFB7185).copy(alpha = 0.55f + 0.4f * p),
                stroke * (0.7f + 0.4f * p),
                jagged = false,
            )
        }
    }

    /**
     * Draws two chases that share the same glow colour. One travels forward with progress, and the
     * other runs backward at 1 - progress. They meet at progress 0 and 0.5.
     */
    private fun DrawScope.drawRectPlasma(progress: Float, corner: Float, stroke: Float) {
        drawRoundRectRim(Color(0xFFA855F7).copy(alpha = 0.14f), corner, stroke * 0.45f)
        drawPathChase(progress, corner, trail = 0.12f, Color(0xFF22D3EE), Color(0xFFA855F7), stroke, jagged = false)
        drawPathChase(1f - progress, corner, trail = 0.12f, Color(0xFFEC4899), Color(0xFFA855F7), stroke, jagged = false)
    }

    /**
     * Draws eight hearts evenly along the rim with no base line, each phase shifted by 0.11. Size
     * runs from 1.68 to 3 strokes.
     */
    private fun DrawScope.drawRectHearts(pulse: Float, corner: Float, stroke: Float) {
        val path = rimAndroidPath(corner)
        val measure = PathMeasure(path, false)
        val length = measure.length.coerceAtLeast(1f)
        val count = 8
        val pos = FloatArray(2)
        for (i in 0 until count) {
            val d = (i.toFloat() / count) * length
            measure.getPosTan(d, pos, null)
            val beat = heartBeat((pulse + i * 0.11f) % 1f)
            val heartSize = stroke * (1.5f + beat * 1.5f)
            val centre = Offset(pos[0], pos[1])
            drawHeart(centre, heartSize, Color(0xFFFB7185).copy(alpha = 0.35f + 0.55f * beat))
            drawHeart(centre, heartSize * 0.55f, Color(0xFFFFF1F2).copy(alpha = 0.55f + 0.4f * beat))
        }
    }

    /**
     * Strokes a rounded rectangle covering the whole draw area with no inset. The stroke is
     * centred on the outer edge, so half of it falls outside the bounds.
     */
    private fun DrawScope.drawRoundRectRim(color: Color, corner: Float, stroke: Float) {
        drawRoundRect(
            color = color,
            cornerRadius = CornerRadius(corner),
            style = Stroke(width = stroke),
        )
    }

    /**
     * Builds the rounded rim inset 1.5 px on every side and converts it for
     * android.graphics.PathMeasure. It is rebuilt on each call, so it always matches the current
     * size. Chases and markers therefore run 1.5 px inside the line drawn by drawRoundRectRim.
     */
    private fun DrawScope.rimAndroidPath(corner: Float): android.graphics.Path {
        val composePath = Path().apply {
            addRoundRect(
                RoundRect(
                    rect = Rect(
                        left = 1.5f,
                        top = 1.5f,
                        right = size.width - 1.5f,
                        bottom = size.height - 1.5f,
                    ),
                    cornerRadius = CornerRadius(corner),
                ),
            )
        }
        // asAndroidPath gives the platform path that PathMeasure needs.
        return composePath.asAndroidPath()
    }

    /**
     * Draws a moving segment of the rim that ends at progress along the perimeter. Glow passes sit
     * under a head-coloured line, with a dot at the leading end.
     */
    private fun DrawScope.drawPathChase(
        progress: Float,
        corner: Float,
        trail: Float,
        head: Color,
        glow: Color,
        stroke: Float,
        jagged: Boolean,
    ) {
        val path = rimAndroidPath(corner)
        val measure = PathMeasure(path, false)
        // The floor of 1 keeps the modulo below defined when the rim has no length.
        val length = measure.length.coerceAtLeast(1f)
        // The trail is clamped to at least 8 px and at most 35% of the rim, the 35% cap winning on
        // short rims. For example, a 1000 px rim with trail 0.14 gives 140 px.
        val segLen = (trail * length).coerceAtLeast(8f).coerceAtMost(length * 0.35f)
        // progress is wrapped with % 1f, so 1.0 lands back at the start and 1.25 lands a quarter
        // of the way round.
        val end = ((progress % 1f) * length)
        // Adding length before the modulo keeps start non-negative when the trail reaches back
        // past the path's starting point. For example, with length 1000, segLen 140 and end 50,
        // start is 910.
        val start = (end - segLen + length) % length
        val segment = android.graphics.Path()
        // A trail that does not cross the starting point is one piece. Otherwise it is two pieces:
        // from start to the end of the path, and from 0 to end. Each getSegment call begins with a
        // moveTo, so the two pieces become separate contours of one path.
        if (start < end) {
            measure.getSegment(start, end, segment, true)
        } else {
            measure.getSegment(start, length, segment, true)
            measure.getSegment(0f, end, segment, true)
        }
        val comp = segment.asComposePath()
        // jagged adds only this wider glow pass; the segment itself always follows the smooth rim.
        if (jagged) {
            drawPath(comp, glow.copy(alpha = 0.45f), style = Stroke(stroke * 1.6f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // Passes go from widest to narrowest so the solid head-coloured line stays on top.
        drawPath(comp, glow.copy(alpha = 0.55f), style = Stroke(stroke * 1.25f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawPath(comp, head, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
        val pos = FloatArray(2)
        // The dot marks end, the leading point. The white core is drawn first and the translucent
        // glow, twice its size, is drawn over it.
        measure.getPosTan(end, pos, null)
        drawCircle(Color.White, stroke * 0.95f, Offset(pos[0], pos[1]))
        drawCircle(glow.copy(alpha = 0.5f), stroke * 2.0f, Offset(pos[0], pos[1]))
    }

    /**
     * Draws a zigzag polyline along a circle arc from startAngle through sweep degrees, clockwise
     * for a positive sweep.
     */
    private fun DrawScope.drawLightningArc(
        cx: Float,
        cy: Float,
        radius: Float,
        startAngle: Float,
        sweep: Float,
        color: Color,
        stroke: Float,
    ) {
        val composePath = Path()
        // Uses about one step per 7°, held to 5..18. For example, a 40° sweep gives 5, a 14° sweep
        // is raised to 5 and a 200° sweep is capped at 18.
        val steps = (sweep / 7f).toInt().coerceIn(5, 18)
        // There are steps + 1 points, so the last point lands exactly on startAngle + sweep.
        for (i in 0..steps) {
            val t = i / steps.toFloat()
            val a = (startAngle + t * sweep) * (Math.PI / 180.0)
            // Both ends stay on the circle. Inner points are pushed out by 1.6 strokes, in by 1.1
            // or out by 0.35, cycling by i % 3. The pattern is fixed, so the zigzag keeps its
            // shape and only moves with startAngle.
            val jitter = if (i == 0 || i == steps) 0f else when (i % 3) {
                1 -> stroke * 1.6f
                2 -> -stroke * 1.1f
                else -> stroke * 0.35f
            }
            val r = radius + jitter
            val p = Offset(
                cx + cos(a).toFloat() * r,
                cy + sin(a).toFloat() * r,
            )
            // The first point starts the path and the rest are joined by straight lines, with
            // round joins softening the corners.
            if (i == 0) composePath.moveTo(p.x, p.y) else composePath.lineTo(p.x, p.y)
        }
        // color.copy(alpha = 0.85f) sets a fixed alpha whatever alpha the caller's colour had.
        drawPath(
            path = composePath,
            color = color.copy(alpha = 0.85f),
            style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }

    /**
     * Fills a heart shape made of two mirrored cubic curves. They run from the bottom tip, 0.30
     * sizes below the centre, up to the notch 0.45 sizes above it and back down.
     */
    private fun DrawScope.drawHeart(center: Offset, heartSize: Float, color: Color) {
        val path = Path().apply {
            val top = center.y - heartSize * 0.45f
            moveTo(center.x, center.y + heartSize * 0.30f)
            cubicTo(
                center.x - heartSize * 1.10f, center.y - heartSize * 0.15f,
                center.x - heartSize * 0.55f, center.y - heartSize * 1.05f,
                center.x, top,
            )
            cubicTo(
                center.x + heartSize * 0.55f, center.y - heartSize * 1.05f,
                center.x + heartSize * 1.10f, center.y - heartSize * 0.15f,
                center.x, center.y + heartSize * 0.30f,
            )
            // close() joins the end to the bottom tip, where both curves already meet.
            close()
        }
        drawPath(path = path, color = color)
    }

    /**
     * Produces a double-beat envelope over one phase. It rises linearly to 1 by 0.12, falls to 0
     * by 0.22, rises to 0.70 by 0.32 and falls to 0 by 0.42, then holds 0.12 for the rest of the
     * cycle. For example, phases 0.06 and 0.17 both give 0.5, and 0.27 gives 0.35.
     */
    private fun heartBeat(phase: Float): Float = when {
        phase < 0.12f -> phase / 0.12f
        phase < 0.22f -> 1f - ((phase - 0.12f) / 0.10f)
        phase < 0.32f -> 0.70f * ((phase - 0.22f) / 0.10f)
        phase < 0.42f -> 0.70f - (0.70f * ((phase - 0.32f) / 0.10f))
        else -> 0.12f
    }

}
