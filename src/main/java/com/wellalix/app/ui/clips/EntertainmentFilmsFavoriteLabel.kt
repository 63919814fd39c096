/*
 * Renders a bold favourite toggle label inside a row, switching star glyph, wording and colour on
 * the single fav flag.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.EntertainmentFilmsFavoriteLabel(fav: Boolean) {
    val text = if (fav) "★ В избранном" else "☆ В избранное"
    // Only the favourited state gets a fixed colour; otherwise it follows the theme.
    val color = if (fav) Color(0xFFFBBF24) else MaterialTheme.colorScheme.onSurface
    Text(text, color = color, fontWeight = FontWeight.Bold)
}
