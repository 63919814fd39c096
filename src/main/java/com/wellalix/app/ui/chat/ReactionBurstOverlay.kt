/*
 * Plays a one-shot emoji burst for each event in a list, drawn over the whole host area from its
 * centre. ReactionBurstHost passes each event's emoji and count to ReactionBurstParticles, then
 * reports the event id through onFinished once every particle of that burst has finished. The
 * caller removes finished events from the list. Each burst randomises its particles once and
 * animates one Animatable per particle. Those values are read while composing to place, scale and
 * fade each text.
 */
package com.wellalix.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Renders reaction "bursts" originating from the centre of the host.
 */
@Composable
fun ReactionBurstHost(
    events: List<ReactionBurstEvent>,
    onFinished: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Wrapping each burst in key(ev.id) keeps its remembered particles and running animation
        // tied to that id when events before it are added or removed.
        events.forEach { ev ->
            key(ev.id) {
                ReactionBurstParticles(
                    emoji = ev.emoji,
                    particleCount = ev.particleCount,
                    onEnd = { onFinished(ev.id) }
                )
            }
        }
    }
}

@Composable
private fun ReactionBurstParticles(
    emoji: String,
    particleCount: Int,
    onEnd: () -> Unit
) {
    // A blank emoji draws nothing but still reports completion once, so the event does not linger
    // in the caller's list.
    if (emoji.isBlank()) {
        LaunchedEffect(Unit) { onEnd() }
        return
    }

    val density = LocalDensity.current
    val presets = remember(emoji, particleCount) {
        // The count is clamped, so 2 yields 4 particles and 30 yields 16.
        val n = particleCount.coerceIn(4, 16)
        List(n) { i ->
            val baseAngle = -PI / 2
            val spread = PI * 1.35
            // Angles centre on straight up, since screen y grows downward, and vary up to 0.675π
            // either side. The outermost particles therefore point slightly below horizontal.
            val angle = baseAngle + (Random.nextDouble() - 0.5) * spread
            // Distance is 70 to 190 dp, converted to pixels. The extra lift subtracted from dy
            // below is 20 to 60 raw pixels.
            val radius = with(density) { (70 + Random.nextFloat() * 120).dp.toPx() }
            ParticleSpec(
                dx = (cos(angle) * radius).toFloat(),
                dy = (sin(angle) * radius - (20 + Random.nextFloat() * 40)).toFloat(),
                sizeSp = 22f + Random.nextFloat() * 10f,
                delayMs = Random.nextInt(0, 80)
            )
        }
    }

    // This is keyed like presets, so progress[idx] always matches presets[idx].
    val progress = remember(emoji, particleCount) { presets.map { Animatable(0f) } }

    // Each particle waits its 0 to 79 ms delay, then animates for 920 ms. joinAll makes onEnd fire
    // only after the slowest particle, at most about one second in.
    LaunchedEffect(emoji, particleCount) {
        presets.mapIndexed { idx, spec ->
            launch {
                delay(spec.delayMs.toLong())
                progress[idx].animateTo(
                    1f,
                    animationSpec = tween(920, easing = LinearOutSlowInEasing)
                )
            }
        }.joinAll()
        onEnd()
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        presets.forEachIndexed { idx, spec ->
            val p = progress[idx].value
            // Position and scale follow the eased value, while alpha fades linearly with p. At p =
            // 1, scale is 1.25 and alpha is 0.
            val eased = FastOutSlowInEasing.transform(p)
            Text(
                text = emoji,
                fontSize = spec.sizeSp.sp,
                modifier = Modifier
                    .offset {
                        // dx and dy are already in pixels, so the rounded products go straight
                        // into IntOffset.
                        IntOffset(
                            (spec.dx * eased).roundToInt(),
                            (spec.dy * eased).roundToInt()
                        )
                    }
                    .scale(0.35f + eased * 0.9f)
                    .alpha((1f - p).coerceIn(0f, 1f))
            )
        }
    }
}
