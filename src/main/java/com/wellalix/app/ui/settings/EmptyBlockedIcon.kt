/*
 * Supplies a secondary-tinted person-off icon; its null contentDescription makes accessibility
 * services skip it, so the surrounding text must carry the meaning.
 */
package com.wellalix.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun EmptyBlockedIcon() {
        Icon(Icons.Default.PersonOff, contentDescription = null,
            tint = MaterialTheme.colorScheme.secondary)
    }
