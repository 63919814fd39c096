// Stand-in for the Haze library (dev.chrisbanes.haze: HazeState, HazeStyle, Modifier.haze,
// Modifier.hazeChild). Maven Central serves only Haze 1.7.2+, which needs Compose 1.10 / Kotlin 2.2;
// this build is Compose 1.7.6 / Kotlin 2.1.20. Only the members the app calls are here.
package dev.chrisbanes.haze

import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Links a background area ([haze]) with the frosted panels drawn over it ([hazeChild]). */
class HazeState {
    /** The area's last drawn content; null while no area is composed. */
    internal var content: GraphicsLayer? by mutableStateOf(null)

    /** Where the area sits in the root, so a panel can line the content up under itself. */
    internal var positionInRoot: Offset by mutableStateOf(Offset.Zero)
}

/** How a panel looks: [tint] over the background blurred by [blurRadius]; noise is not drawn. */
class HazeStyle(
    val tint: Color = Color.Unspecified,
    val blurRadius: Dp = 0.dp,
    val noiseFactor: Float = 0f,
)

/** Marks the background that [hazeChild] panels frost: its drawing is kept in [state] as well as shown. */
fun Modifier.haze(state: HazeState): Modifier = composed {
    val layer = rememberGraphicsLayer()
    DisposableEffect(state, layer) {
        state.content = layer
        onDispose { if (state.content === layer) state.content = null }
    }
    onGloballyPositioned { state.positionInRoot = it.positionInRoot() }
        .drawWithContent {
            layer.record { this@drawWithContent.drawContent() }
            drawLayer(layer)
        }
}

/**
 * Draws a frosted panel clipped to [shape]: the part of [state]'s background under it (blurred where
 * the API level has render effects, 31+), then [style]'s tint, then the panel's own content.
 */
fun Modifier.hazeChild(state: HazeState, shape: Shape, style: HazeStyle): Modifier = composed {
    val frosted = rememberGraphicsLayer()
    var position by remember { mutableStateOf(Offset.Zero) }
    onGloballyPositioned { position = it.positionInRoot() }
        .drawWithContent {
            val clip = Path().apply { addOutline(shape.createOutline(size, layoutDirection, this@drawWithContent)) }
            clipPath(clip) {
                state.content?.let { background ->
                    val radius = style.blurRadius.toPx()
                    frosted.renderEffect =
                        if (radius > 0f && Build.VERSION.SDK_INT >= 31) BlurEffect(radius, radius, TileMode.Clamp) else null
                    frosted.record {
                        translate(state.positionInRoot.x - position.x, state.positionInRoot.y - position.y) {
                            drawLayer(background)
                        }
                    }
                    drawLayer(frosted)
                }
                if (style.tint.isSpecified) drawRect(style.tint)
            }
            drawContent()
        }
}
