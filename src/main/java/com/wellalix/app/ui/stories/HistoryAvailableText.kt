/*
 * Shows a centred, muted Russian note saying the story is visible to friends for 24 hours.
 */
package com.wellalix.app.ui.stories

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun HistoryAvailableText() {
    // The full-width modifier lets Center alignment centre the text across the parent.
    Text(
        "История доступна друзьям 24 часа",
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
    )
}
