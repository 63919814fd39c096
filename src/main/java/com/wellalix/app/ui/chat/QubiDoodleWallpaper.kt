/*
 * Draws a tiled, slowly shimmering doodle wallpaper for the chat screen. The wallpaper is built
 * from one square bitmap that is rendered once per size and tint. buildQubiDoodleTile lays every
 * entry of QUBI_POSES onto a transparent bitmap, and drawQubi sketches each figure with shared
 * stroke and fill paints. QubiDoodleBackground fills its whole area with the base colour, repeats
 * the remembered tile across it at reduced opacity, and sweeps an animated diagonal gradient over
 * the top. doodleTint derives the line colour from the base colour, so the figures stay
 * low-contrast on both dark and light themes.
 */
package com.wellalix.app.ui.chat

import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Qubi character: tiny sketchy doodle figure with poses and props

// Varied idle scenes spread across the tile (normalized tile coords)
private val QUBI_POSES = listOf(
    QubiPose(0.10f, 0.10f, 0.95f, 0f, QubiFace.Smile, QubiArms.Wave),
    QubiPose(0.32f, 0.08f, 0.90f, 7f, QubiFace.Cool, QubiArms.Side),
    QubiPose(0.54f, 0.11f, 0.88f, -8f, QubiFace.Love, QubiArms.Hug, QubiProp.Heart),
    QubiPose(0.78f, 0.09f, 0.86f, 10f, QubiFace.Smile, QubiArms.Side, QubiProp.Coffee),
    QubiPose(0.12f, 0.32f, 0.90f, -6f, QubiFace.Smile, QubiArms.Side, QubiProp.Phone),
    QubiPose(0.35f, 0.33f, 0.88f, 4f, QubiFace.Sleepy, QubiArms.Side, QubiProp.Zzz),
    QubiPose(0.58f, 0.31f, 0.84f, -12f, QubiFace.Smile, QubiArms.Up, QubiProp.Sparks),
    QubiPose(0.82f, 0.33f, 0.86f, 8f, QubiFace.Smile, QubiArms.Side, QubiProp.Thumbs),
    QubiPose(0.09f, 0.55f, 0.88f, 14f, QubiFace.Smile, QubiArms.Wave, QubiProp.Rocket),
    QubiPose(0.33f, 0.56f, 0.90f, -5f, QubiFace.Think, QubiArms.Side, QubiProp.Bubbles),
    QubiPose(0.58f, 0.55f, 0.86f, 9f, QubiFace.Wink, QubiArms.Wave),
    QubiPose(0.80f, 0.56f, 0.84f, -10f, QubiFace.Wow, QubiArms.Up),
    QubiPose(0.16f, 0.78f, 0.82f, 6f, QubiFace.Sad, QubiArms.Side),
    QubiPose(0.38f, 0.79f, 0.84f, -7f, QubiFace.Smile, QubiArms.Side, QubiProp.Fire),
    QubiPose(0.62f, 0.77f, 0.80f, 12f, QubiFace.Smile, QubiArms.Hug, QubiProp.Star),
    QubiPose(0.84f, 0.80f, 0.78f, -14f, QubiFace.Smile, QubiArms.Side, QubiProp.Peace),
    QubiPose(0.24f, 0.93f, 0.72f, 18f, QubiFace.Tongue, QubiArms.Wave),
    QubiPose(0.50f, 0.94f, 0.70f, -16f, QubiFace.Kiss, QubiArms.Side, QubiProp.Heart),
    QubiPose(0.74f, 0.93f, 0.68f, 5f, QubiFace.Smile, QubiArms.Sit),
    QubiPose(0.92f, 0.45f, 0.70f, 22f, QubiFace.Wink, QubiArms.Peek),
)

/**
 * The state is chained through remember keys: a new baseColor recomputes the tint and the opacity,
 * and the tile bitmap is rebuilt only when the tint or the pixel size changes.
 */
@Composable
fun QubiDoodleBackground(baseColor: Color, modifier: Modifier = Modifier) {
    // The tile is 400dp, held between 280 and 640 px. At density 1 it is 400 px, at density 0.5 it
    // rises to 280 px, and at density 2.75 it drops from 1100 to 640 px. The cap keeps the
    // bitmap's memory bounded on dense screens.
    val tilePx = with(LocalDensity.current) { 400.dp.roundToPx() }.coerceIn(280, 640)
    val tint = remember(baseColor) { doodleTint(baseColor) }
    // Keyed on tilePx and tint so that ordinary recompositions reuse the same bitmap instead of
    // allocating a new ARGB_8888 bitmap every time.
    val tile = remember(tilePx, tint) { buildQubiDoodleTile(tilePx, tint) }
    // Relative luminance from the Rec. 709 weights, applied straight to the colour's stored
    // components. Dark bases (below 0.45) get the slightly stronger 0.24 opacity and lighter bases
    // get 0.20.
    val opacity = remember(baseColor) {
        val lum = 0.2126f * baseColor.red + 0.7152f * baseColor.green +
            0.0722f * baseColor.blue
        if (lum < 0.45f) 0.24f else 0.20f
    }

    val infinite = rememberInfiniteTransition(label = "wallpaperShimmer")
    // phase runs linearly from 0 to 1 over 14 s and then back again because of Reverse. Reading it
    // inside the draw block below makes the canvas redraw as it changes.
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 14_000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "shimmerPhase",
    )

    Canvas(modifier = modifier.fillMaxSize()) {
        drawRect(color = baseColor)
        val tw = tile.width.toFloat()
        val th = tile.height.toFloat()
        // Guards against a zero-sized tile, which would make the tiling loops below never advance.
        if (tw <= 0f || th <= 0f) return@Canvas

        // A single Android Paint carries the opacity as an alpha from 0 to 255. For example, 0.24
        // gives 61 and 0.20 gives 51, so the whole opaque-stroked tile is blended at that level.
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            alpha = (opacity * 255).roundToInt().coerceIn(0, 255)
        }
        // Drawing goes through the native canvas so the platform Bitmap can be drawn directly,
        // without converting it to an ImageBitmap.
        val canvas = drawContext.canvas.nativeCanvas
        var y = 0f
        // Tiles are placed from the origin until they pass the size plus one tile, so partial
        // tiles cover the right and bottom edges. For example, a height of 1000 with a 400 px tile
        // gives rows at 0, 400, 800 and 1200.
        while (y < size.height + th) {
            var x = 0f
            while (x < size.width + tw) {
                canvas.drawBitmap(tile, x, y, paint)
                x += tw
            }
            y += th
        }

        // Soft moving shimmer: a very subtle diagonal light sweep
        val shimmer = Color(0xFF2AABEE).copy(alpha = 0.10f)
        // The sweep's start slides from -0.2 to 1.2 times the width. For a width of 1000 it goes
        // from -200 at phase 0 to 1200 at phase 1, so the band fully enters and leaves the screen.
        val startX = -size.width * 0.20f + (size.width * 1.40f) * phase
        // The band runs diagonally, 0.55 widths across and from 20% to 85% of the height. It fades
        // from transparent through the low-alpha shimmer colour back to transparent.
        val sweep = Brush.linearGradient(
            colors = listOf(Color.Transparent, shimmer, Color.Transparent),
            start = Offset(startX, size.height * 0.20f),
            end = Offset(startX + size.width * 0.55f, size.height * 0.85f),
        )
        // Drawn last, so the sweep lies over both the base colour and the doodle tiles.
        drawRect(brush = sweep)
    }
}

/**
 * Uses the same luminance threshold as the wallpaper opacity, so a dark base always gets the
 * lighter lines and the higher opacity together.
 */
fun doodleTint(base: Color): Color {
    val lum = 0.2126f * base.red + 0.7152f * base.green + 0.0722f * base.blue
    val factor = if (lum < 0.45f) 0.16f else 0.14f
    // Dark bases are blended 16% toward white. For example, a red of 0.1 becomes 0.1 + 0.9 * 0.16
    // = 0.244.
    return if (lum < 0.45f) {
        Color(
            red = base.red + (1f - base.red) * factor,
            green = base.green + (1f - base.green) * factor,
            blue = base.blue + (1f - base.blue) * factor,
            alpha = 1f,
        )
    } else {
        // Light bases are scaled 14% toward black. For example, a red of 0.9 becomes 0.9 * 0.86 =
        // 0.774. The result is always fully opaque, because transparency is applied later when the
        // tile is drawn.
        Color(
            red = base.red * (1f - factor),
            green = base.green * (1f - factor),
            blue = base.blue * (1f - factor),
            alpha = 1f,
        )
    }
}

/** Transparent tile with varied tiny sketch Qubi poses. */
private fun buildQubiDoodleTile(sizePx: Int, tint: Color): Bitmap {
    // The bitmap is square and starts fully transparent, so only the strokes show once it is tiled
    // over the base colour.
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = AndroidCanvas(bmp)
    val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        // The tint's alpha is dropped and its components are rounded and clamped to 0–255. The
        // lines are therefore opaque inside the tile.
        color = android.graphics.Color.argb(
            255,
            (tint.red * 255).roundToInt().coerceIn(0, 255),
            (tint.green * 255).roundToInt().coerceIn(0, 255),
            (tint.blue * 255).roundToInt().coerceIn(0, 255),
        )
    }
    // The fill paint copies the line colour and is used only for the solid dots in the bubble.
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = line.color
    }

    // Design units -> tile pixels
    val unit = sizePx / 520f
    // Figure positions are fractions of the tile, and sizes are in a 520-unit design space. At 400
    // px one unit is about 0.769 px, so a pose with scale 0.95 gets s ≈ 0.95 * 0.769 * 1.05 ≈
    // 0.767.
    QUBI_POSES.forEach { pose ->
        val cx = pose.x * sizePx
        val cy = pose.y * sizePx
        val s = pose.scale * unit * 1.05f
        drawQubi(
            canvas, cx, cy, s, pose.rotDeg, pose.face, pose.arms, pose.prop, line, fill
        )
    }
    return bmp
}

/**
 * Sketches one figure in its own design coordinates and draws the head, the face, then the arms
 * and legs, then the prop. Several branches change line.strokeWidth and then set it back to the
 * base stroke. The later strokes in the same figure depend on that reset.
 */
private fun drawQubi(
    canvas: AndroidCanvas,
    cx: Float,
    cy: Float,
    scale: Float,
    rotDeg: Float,
    face: QubiFace,
    arms: QubiArms,
    prop: QubiProp,
    line: Paint,
    fill: Paint,
) {
    // The save count is kept so that restoreToCount at the end undoes every transform below.
    // Without it the transforms would pile up on the shared tile canvas across all the poses.
    val save = canvas.save()
    canvas.translate(cx, cy)
    // The order is translate, rotate, scale, then shift by (-22, -28). This puts the head centre
    // at (cx, cy) and makes it the pivot for both the rotation and the scaling.
    canvas.rotate(rotDeg)
    canvas.scale(scale, scale)
    // The stroke width is in design units and is scaled along with the canvas. At s ≈ 0.767 the
    // base stroke appears about 1.65 px wide and the head radius about 11.9 px.
    val stroke = 2.15f
    val head = 15.5f
    // Set at the start of every call, because the same Paint arrives from the previous figure and
    // a prop branch may have changed it.
    line.strokeWidth = stroke

    // Local origin: head centre at (22, 28) in design units
    canvas.translate(-22f, -28f)

    // Head
    canvas.drawCircle(22f, 28f, head, line)
    // Curve from the top of the head up to the bubble
    canvas.drawPath(Path().apply {
        moveTo(22f, 12f)
        cubicTo(22f, 8f, 24f, 4f, 28f, 3f)
        cubicTo(32f, 4f, 34f, 7f, 33f, 11f)
    }, line)
    // Small rounded bubble with three dots
    canvas.drawRoundRect(28f, 0f, 39f, 8f, 3f, 3f, line)
    canvas.drawCircle(31f, 4f, 0.9f, fill)
    canvas.drawCircle(33.5f, 4f, 0.9f, fill)
    canvas.drawCircle(36f, 4f, 0.9f, fill)

    // Face
    when (face) {
        QubiFace.Smile -> {
            canvas.drawCircle(16.5f, 26f, 2.1f, line)
            canvas.drawCircle(26.5f, 26f, 2.1f, line)
            canvas.qubiSmile(line)
        }
        QubiFace.Cool -> {
            canvas.drawRoundRect(12f, 23f, 22f, 29f, 1.5f, 1.5f, line)
            canvas.drawRoundRect(24f, 23f, 34f, 29f, 1.5f, 1.5f, line)
            canvas.drawLine(22f, 26f, 24f, 26f, line)
            canvas.drawPath(Path().apply { moveTo(18f, 34f); quadTo(22f, 36f, 27f, 34f) }, line)
        }
        QubiFace.Love -> {
            canvas.qubiHeartEye(17f, 24f, line)
            canvas.qubiHeartEye(26f, 24f, line)
            canvas.qubiSmile(line)
        }
        QubiFace.Sleepy -> {
            canvas.drawPath(Path().apply { moveTo(15f, 26f); quadTo(17f, 24f, 19f, 26f) }, line)
            canvas.drawPath(Path().apply { moveTo(24f, 26f); quadTo(26f, 24f, 28f, 26f) }, line)
            canvas.drawPath(Path().apply { moveTo(18f, 33f); quadTo(22f, 34f, 26f, 33f) }, line)
        }
        QubiFace.Wow -> {
            canvas.drawCircle(16f, 25f, 2.4f, line)
            canvas.drawCircle(27f, 25f, 2.4f, line)
            canvas.drawOval(RectF(18.8f, 30f, 25.2f, 38f), line)
        }
        QubiFace.Wink -> {
            canvas.drawCircle(17f, 26f, 2.2f, line)
            canvas.drawPath(Path().apply { moveTo(24f, 26f); quadTo(26f, 24f, 28f, 26f) }, line)
            canvas.qubiSmile(line)
        }
        QubiFace.Sad -> {
            canvas.drawCircle(17f, 26f, 2f, line)
            canvas.drawCircle(26f, 26f, 2f, line)
            canvas.drawPath(Path().apply { moveTo(18f, 36f); quadTo(22f, 32f, 26f, 36f) }, line)
            val brow = Path().apply { moveTo(14f, 22f); quadTo(16f, 20f, 18f, 22f) }
            // The brow is drawn thinner, and the width is restored right away so the arms and legs
            // keep the base stroke.
            line.strokeWidth = 1.4f
            canvas.drawPath(brow, line)
            line.strokeWidth = stroke
        }
        QubiFace.Think -> {
            canvas.drawCircle(17f, 26f, 2f, line)
            canvas.drawCircle(26f, 26f, 2f, line)
            canvas.drawPath(Path().apply { moveTo(18f, 34f); quadTo(22f, 33f, 26f, 34f) }, line)
        }
        QubiFace.Tongue -> {
            canvas.drawCircle(17f, 26f, 1.8f, line)
            canvas.drawCircle(25f, 26f, 1.8f, line)
            canvas.drawPath(Path().apply { moveTo(17f, 33f); quadTo(22f, 38f, 27f, 33f) }, line)
            val tongue = Path().apply { moveTo(20f, 35f); quadTo(22f, 40f, 24f, 35f) }
            line.strokeWidth = 1.5f
            canvas.drawPath(tongue, line)
            line.strokeWidth = stroke
        }
        QubiFace.Kiss -> {
            canvas.drawPath(Path().apply { moveTo(15f, 25f); quadTo(17f, 23f, 19f, 25f) }, line)
            canvas.drawPath(Path().apply { moveTo(24f, 25f); quadTo(26f, 23f, 28f, 25f) }, line)
            canvas.drawPath(Path().apply { moveTo(18f, 32f); quadTo(22f, 30f, 26f, 32f) }, line)
        }
    }

    // Arms and legs
    when (arms) {
        QubiArms.Wave -> {
            canvas.drawPath(Path().apply {
                moveTo(8f, 30f); cubicTo(2f, 18f, 8f, 12f, 14f, 18f)
            }, line)
            canvas.drawPath(Path().apply {
                moveTo(36f, 30f); cubicTo(44f, 18f, 40f, 10f, 34f, 16f)
            }, line)
            canvas.drawLegs(line)
        }
        QubiArms.Side -> {
            canvas.drawPath(Path().apply {
                moveTo(8f, 32f); cubicTo(4f, 28f, 6f, 22f, 12f, 24f)
            }, line)
            // With Side arms, the right arm is drawn only for these four props. For Heart, Coffee,
            // Phone, Thumbs and the other props, the prop drawn near x 32–46 stands in for that
            // hand.
            if (prop == QubiProp.None || prop == QubiProp.Zzz || prop == QubiProp.Bubbles ||
                prop == QubiProp.Sparks) {
                canvas.drawPath(Path().apply {
                    moveTo(36f, 30f); cubicTo(42f, 24f, 40f, 18f, 34f, 22f)
                }, line)
            }
            canvas.drawLegs(line)
        }
        QubiArms.Up -> {
            canvas.drawPath(Path().apply {
                moveTo(10f, 28f); cubicTo(4f, 14f, 0f, 10f, 8f, 16f)
            }, line)
            canvas.drawPath(Path().apply {
                moveTo(34f, 28f); cubicTo(40f, 14f, 44f, 10f, 36f, 16f)
            }, line)
            canvas.drawLegs(line)
        }
        QubiArms.Hug -> {
            canvas.drawPath(Path().apply {
                moveTo(10f, 34f); cubicTo(6f, 40f, 14f, 44f, 20f, 38f)
            }, line)
            canvas.drawPath(Path().apply {
                moveTo(34f, 30f); cubicTo(40f, 24f, 46f, 28f, 42f, 34f)
            }, line)
            canvas.drawLegs(line)
        }
        // Sit draws its own bent legs and never calls drawLegs. Every other arm style shares the
        // same pair of legs.
        QubiArms.Sit -> {
            canvas.drawPath(Path().apply {
                moveTo(8f, 28f); cubicTo(2f, 34f, 6f, 38f, 12f, 34f)
            }, line)
            canvas.drawPath(Path().apply {
                moveTo(34f, 28f); cubicTo(40f, 34f, 38f, 38f, 32f, 34f)
            }, line)
            canvas.drawPath(Path().apply {
                moveTo(12f, 36f); quadTo(10f, 46f, 18f, 44f)
            }, line)
            canvas.drawPath(Path().apply {
                moveTo(28f, 36f); quadTo(34f, 46f, 36f, 42f)
            }, line)
        }
        QubiArms.Peek -> {
            canvas.drawPath(Path().apply {
                moveTo(10f, 34f); cubicTo(4f, 30f, 4f, 22f, 10f, 24f)
            }, line)
            canvas.drawPath(Path().apply {
                moveTo(34f, 32f); cubicTo(40f, 36f, 42f, 30f, 38f, 26f)
            }, line)
            canvas.drawLegs(line)
        }
    }

    // Props
    when (prop) {
        QubiProp.Heart -> {
            // The heart outline is three joined cubics closed back to (38, 22), drawn at a thinner
            // width that is then restored.
            line.strokeWidth = 1.7f
            canvas.drawPath(Path().apply {
                moveTo(38f, 22f)
                cubicTo(36f, 18f, 40f, 16f, 42f, 20f)
                cubicTo(44f, 16f, 48f, 18f, 46f, 22f)
                cubicTo(44f, 26f, 40f, 28f, 38f, 22f)
                close()
            }, line)
            line.strokeWidth = stroke
        }
        QubiProp.Coffee -> {
            canvas.drawRoundRect(32f, 24f, 42f, 36f, 2f, 2f, line)
            canvas.drawPath(Path().apply { moveTo(42f, 27f); cubicTo(46f, 27f, 46f, 33f, 42f, 33f) }, line)
            line.strokeWidth = 1.5f
            canvas.drawPath(Path().apply { moveTo(34f, 20f); quadTo(36f, 16f, 35f, 14f) }, line)
            canvas.drawPath(Path().apply { moveTo(38f, 20f); quadTo(40f, 15f, 39f, 13f) }, line)
            line.strokeWidth = stroke
        }
        QubiProp.Phone -> {
            canvas.drawRoundRect(34f, 22f, 43f, 36f, 2f, 2f, line)
            canvas.drawLine(36f, 25f, 41f, 25f, line)
            canvas.drawLine(36f, 28f, 41f, 28f, line)
            canvas.drawLine(36f, 31f, 40f, 31f, line)
        }
        QubiProp.Thumbs -> {
            // Thumb sticking out top-right of hand
            canvas.drawPath(Path().apply {
                moveTo(34f, 30f)
                cubicTo(36f, 22f, 40f, 18f, 42f, 22f)
                cubicTo(43f, 26f, 40f, 30f, 36f, 32f)
                cubicTo(40f, 34f, 40f, 38f, 36f, 38f)
                cubicTo(32f, 38f, 30f, 34f, 34f, 30f)
            }, line)
        }
        QubiProp.Rocket -> {
            line.strokeWidth = 1.7f
            canvas.drawPath(Path().apply {
                moveTo(34f, 22f); lineTo(42f, 10f); lineTo(46f, 14f); lineTo(36f, 28f); close()
            }, line)
            line.strokeWidth = 1.4f
            canvas.drawLine(40f, 8f, 44f, 4f, line)
            canvas.drawLine(42f, 12f, 48f, 10f, line)
            line.strokeWidth = stroke
        }
        QubiProp.Fire -> {
            line.strokeWidth = 1.7f
            canvas.drawPath(Path().apply {
                moveTo(36f, 30f); cubicTo(40f, 22f, 44f, 18f, 46f, 24f); cubicTo(48f, 30f, 44f, 36f, 38f, 34f)
                cubicTo(42f, 38f, 40f, 42f, 36f, 38f)
            }, line)
            line.strokeWidth = stroke
        }
        QubiProp.Star -> {
            line.strokeWidth = 1.55f
            // Ten outline points (x, y pairs) of a five-pointed star
            val pts = floatArrayOf(
                40f, 14f, 42f, 20f, 48f, 20f, 43f, 24f, 45f, 30f,
                40f, 26f, 35f, 30f, 37f, 24f, 32f, 20f, 38f, 20f,
            )
            canvas.drawPath(Path().apply {
                moveTo(pts[0], pts[1])
                // p steps through 2, 4, …, 18, giving nine lineTo calls after the moveTo. close
                // then joins the tenth point back to the first.
                for (p in 2 until pts.size step 2) lineTo(pts[p], pts[p + 1])
                close()
            }, line)
            line.strokeWidth = stroke
        }
        QubiProp.Peace -> {
            line.strokeWidth = 1.8f
            canvas.drawLine(34f, 28f, 38f, 18f, line)
            canvas.drawLine(36f, 28f, 42f, 20f, line)
            line.strokeWidth = stroke
        }
        QubiProp.Zzz -> {
            line.strokeWidth = 1.6f
            canvas.drawPath(Path().apply { moveTo(40f, 10f); lineTo(46f, 10f); lineTo(40f, 18f); lineTo(48f, 18f) }, line)
            line.strokeWidth = 1.35f
            canvas.drawPath(Path().apply { moveTo(48f, 4f); lineTo(52f, 4f); lineTo(48f, 10f); lineTo(54f, 10f) }, line)
            line.strokeWidth = stroke
        }
        QubiProp.Sparks -> {
            line.strokeWidth = 1.5f
            canvas.drawLine(4f, 12f, 8f, 8f, line)
            canvas.drawLine(10f, 6f, 12f, 10f, line)
            canvas.drawLine(40f, 10f, 44f, 6f, line)
            canvas.drawLine(42f, 14f, 46f, 12f, line)
            line.strokeWidth = stroke
        }
        QubiProp.Bubbles -> {
            line.strokeWidth = 1.5f
            canvas.drawCircle(40f, 18f, 2.2f, line)
            line.strokeWidth = 1.3f
            canvas.drawCircle(44f, 12f, 1.4f, line)
            line.strokeWidth = 1.1f
            canvas.drawCircle(47f, 7f, 0.9f, line)
            line.strokeWidth = stroke
            canvas.drawPath(Path().apply { moveTo(34f, 34f); cubicTo(38f, 38f, 36f, 44f, 30f, 42f) }, line)
        }
        // No prop is drawn here. Together with the arm rule above, this leaves a Side pose's two
        // arms as the only extra strokes.
        QubiProp.None -> Unit
    }

    // Returns the canvas to the state it had before this figure, so the next pose starts from
    // untransformed tile coordinates.
    canvas.restoreToCount(save)
}

/**
 * Used by the Smile, Love and Wink faces. It draws a downward-curving mouth from (18, 33) to (26,
 * 33), controlled at (22, 37).
 */
private fun AndroidCanvas.qubiSmile(line: Paint) {
    drawPath(Path().apply { moveTo(18f, 33f); quadTo(22f, 37f, 26f, 33f) }, line)
}

/**
 * Two quadratics leave (cx, cy) and return to it, bulging upward toward cx + 4 and then downward.
 * At (17, 24) the controls are (19, 22) and (19, 27), a 4-unit-wide closed loop.
 */
private fun AndroidCanvas.qubiHeartEye(cx: Float, cy: Float, line: Paint) {
    drawPath(Path().apply {
        moveTo(cx, cy)
        quadTo(cx + 2f, cy - 2f, cx + 4f, cy)
        quadTo(cx + 2f, cy + 3f, cx, cy)
    }, line)
}

/**
 * The two legs hang below the head at y 42–50 in design units. They are drawn with whatever stroke
 * width line has at the time of the call, which is the base stroke in every caller.
 */
private fun AndroidCanvas.drawLegs(line: Paint) {
    drawPath(Path().apply { moveTo(14f, 42f); quadTo(18f, 50f, 22f, 45f) }, line)
    drawPath(Path().apply { moveTo(26f, 42f); quadTo(30f, 50f, 34f, 44f) }, line)
}

/** Single transparent doodle tile as an [ImageBitmap]. */
fun qubiDoodleImageBitmap(sizePx: Int): ImageBitmap =
    buildQubiDoodleTile(maxOf(64, sizePx), Color(0xFF8A9BB0)).asImageBitmap()
