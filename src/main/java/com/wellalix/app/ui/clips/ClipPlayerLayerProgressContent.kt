/*
 * Draws the progress layer of the clip player inside a BoxWithConstraints. It shows time labels
 * across the top, a time bubble that follows the slider thumb while scrubbing, and a full-width
 * seek slider. Dragging the slider writes to the shared scrubbing and fraction states, pulses the
 * chrome through pulseChrome, and passes the fraction to the seek handler currently stored.
 * Finishing a drag clears the scrubbing flag, which removes the bubble on the next recomposition.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.ui.theme.brandAccent

/**
 * The constructor takes the time values as plain Ints, but all other inputs arrive as mutable
 * state holders, so the slider callbacks can write back into state the caller owns.
 */
internal class ClipPlayerLayerProgressContent(
    private val curSec: Int,
    private val totSec: Int,
    private val seekScrubbing: MutableState<Boolean>,
    private val seekFraction: MutableFloatState,
    private val chromeVisible: MutableState<Boolean>,
    private val chromeBump: MutableIntState,
    private val seekHandler: MutableState<((Float) -> Unit)?>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) = with(scope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Because of SpaceBetween, the current time sits at the left edge and the total time
            // at the right edge.
            Text(
                text = formatSeconds(curSec),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.35f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = formatSeconds(totSec),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.35f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Tooltip near thumb while scrubbing.
        if (seekScrubbing.value) {
            // The fraction is clamped so the bubble can never be placed left of the box or past
            // its right edge.
            val frac = seekFraction.floatValue.coerceIn(0f, 1f)
            // The offset uses this fixed width, not the measured width of the text.
            val bubbleW = 48.dp
            val maxOffset = (maxWidth - bubbleW)
            // For example, with a maxWidth of 300dp the maxOffset is 252dp, so a frac of 0.5 gives
            // 126dp and a frac of 1 puts the bubble's right edge at 300dp.
            val xOff = (maxOffset * frac)
            // The bubble shows curSec as passed in, not a time computed from the dragged fraction.
            Text(
                text = formatSeconds(curSec),
                modifier = Modifier
                    .offset(x = xOff, y = (-6).dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF0E1621).copy(alpha = 0.90f))
                    .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }

        // The value is clamped to 0..1, which is the slider's default range.
        val sliderV = seekFraction.floatValue.coerceIn(0f, 1f)
        Slider(
            value = sliderV,
            onValueChange = remember {
                { value: Float ->
                    pulseChrome(chromeVisible, chromeBump)
                    // The handler is read on each call, so a handler stored later is used. If the
                    // handler is null, only the fraction and scrubbing states change.
                    seekScrubbing.value = true
                    seekFraction.floatValue = value
                    seekHandler.value?.invoke(value)
                }
            },
            onValueChangeFinished = remember {
                {
                    // Only the flag is reset. The fraction keeps the last dragged value.
                    seekScrubbing.value = false
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp)
                .height(28.dp),
            colors = SliderDefaults.colors(
                thumbColor = brandAccent,
                activeTrackColor = brandAccent,
                inactiveTrackColor = Color.White.copy(alpha = 0.25f)
            )
        )
    }
}
