/*
 * Draws a compact row with an animated gold star icon and the current stars balance next to it.
 * The angle and scale are held as State values and read inside the graphicsLayer block, so the
 * icon's rotation and size follow those values as they change. The balance text comes from the
 * nullable starsMe state.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.StarsMeDto
import com.wellalix.app.ui.stars.StarsGoldIcon

internal class StarsBadgeRow(
    private val starAngle: State<Float>,
    private val starScale: State<Float>,
    private val starsMe: State<StarsMeDto?>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            StarsGoldIcon(
                size = 14.dp,
                modifier = Modifier.graphicsLayer {
                    // The rotation is damped to 8% of the angle value, so an angle of 90 gives a
                    // tilt of 7.2 degrees.
                    rotationZ = starAngle.value * 0.08f
                    scaleX = starScale.value
                    scaleY = starScale.value
                },
            )
            // Negative balances are shown as 0. While starsMe or its balance is null, an ellipsis
            // is shown instead of a number.
            Text(
                text = starsMe.value?.balance?.coerceAtLeast(0)?.toString() ?: "…",
                color = Color(0xFFFDE68A),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}
