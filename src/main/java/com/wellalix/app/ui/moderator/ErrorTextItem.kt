/*
 * Lazy-list item that renders the given error message as plain text in the Material theme's error
 * color.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ErrorTextItem(error: String) {
    Text(
        text = error,
        color = MaterialTheme.colorScheme.error,
    )
}
