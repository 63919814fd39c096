/*
 * Shows a centred, faint white Russian prompt asking what is new with the user.
 */
package com.wellalix.app.ui.stories

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun SubtitleText() {
    // The full-width modifier lets Center alignment centre the text across the parent.
    Text(
        "Что у вас нового?",
        modifier = Modifier.fillMaxWidth(),
        color = Color.White.copy(alpha = 0.45f),
        textAlign = TextAlign.Center
    )
}
