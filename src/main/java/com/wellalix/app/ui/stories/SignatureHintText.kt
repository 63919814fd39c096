/*
 * Shows the Russian hint meaning Caption (optional) in half-transparent white.
 */
package com.wellalix.app.ui.stories

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun SignatureHintText() {
    Text(
        "Подпись (необязательно)",
        color = Color.White.copy(alpha = 0.5f)
    )
}
