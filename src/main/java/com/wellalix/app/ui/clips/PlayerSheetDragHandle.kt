/*
 * Draws a fixed 40 by 4 dp translucent white pill as a sheet drag handle, with no gesture handling
 * of its own.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object PlayerSheetDragHandle {
    // Captures: <none>
    @Composable
    operator fun invoke() {
        // Padding comes before size, so it adds space outside the bar; the 999 dp radius is
        // clamped to half the 4 dp height, fully rounding both ends.
        Box(
            modifier = Modifier
                .padding(top = 10.dp, bottom = 6.dp)
                .size(width = 40.dp, height = 4.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White.copy(alpha = 0.28f))
        )
    }
}
