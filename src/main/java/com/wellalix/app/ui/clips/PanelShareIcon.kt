/*
 * Share icon slot with "Поделиться" as its accessibility description and a muted onSurfaceVariant
 * tint.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The tint is read from MaterialTheme during composition, so it follows theme switches.
 */
internal val panelShareIcon: @Composable (() -> Unit) = { Icon(Icons.Filled.Share, "Поделиться", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
