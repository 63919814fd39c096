/*
 * Shows the same half-transparent white Russian hint, meaning Caption (optional), as
 * SignatureHintText.
 */
package com.wellalix.app.ui.stories

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun SignatureHintTextSecond() {
    Text(
        "Подпись (необязательно)",
        color = Color.White.copy(alpha = 0.5f)
    )
}
