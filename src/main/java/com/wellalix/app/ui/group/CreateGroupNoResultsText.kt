/*
 * Shows a short fixed Russian message as a lazy list item in the secondary colour.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CreateGroupNoResultsText() {
    // No fontSize is set, so the size comes from the current default text style.
    Text(
        "Никого не найдено",
        color = MaterialTheme.colorScheme.secondary,
        modifier = Modifier.padding(16.dp)
    )
}
