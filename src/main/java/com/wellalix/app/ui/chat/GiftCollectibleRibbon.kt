/*
 * Draws the star badge that marks a collectible gift as one styled Text: the compact form shows
 * only the star with tighter padding and a smaller font, and the full form adds the word
 * "коллекционный".
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The gold corner badge that marks a paid or limited gift; [compact] for grid cells. */
@Composable
fun GiftCollectibleRibbon(compact: Boolean = false, modifier: Modifier = Modifier) {
    // Clip comes before background so the gradient is cut to the rounded corners, and padding
    // comes last so the space sits inside the coloured area.
    Text(
        if (compact) "★" else "★ коллекционный",
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Brush.linearGradient(listOf(Color(0xFFFDE68A), Color(0xFFF59E0B))))
            .padding(horizontal = if (compact) 5.dp else 8.dp, vertical = 2.dp),
        color = Color(0xFF3B2500), fontSize = if (compact) 9.sp else 10.sp, fontWeight = FontWeight.Bold,
    )
}
