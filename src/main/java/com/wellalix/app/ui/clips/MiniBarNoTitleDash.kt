/*
 * Draws one bold en dash at 20sp in the theme's onSurfaceVariant color, a fixed glyph that takes
 * no inputs.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object MiniBarNoTitleDash {

    @Composable
    fun invoke() {
        Text(
            "–",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
