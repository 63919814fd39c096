package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Muted onSurfaceVariant color, unlike the brandAccent or bold labels in this package.
 */
internal val ymUnlinkLabel: @Composable (RowScope.() -> Unit) = { Text("Выйти", color = MaterialTheme.colorScheme.onSurfaceVariant) }
