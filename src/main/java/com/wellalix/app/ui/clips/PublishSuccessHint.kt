/*
 * Shows the centered, muted hint "История доступна друзьям 24 часа" ("The story is available to
 * friends for 24 hours").
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object PublishSuccessHint {

    @Composable
    fun invoke() {
        // fillMaxWidth gives the text the full available width; without it the text box would wrap
        // its content and TextAlign.Center would have no visible effect.
        Text(
            "История доступна друзьям 24 часа",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}
