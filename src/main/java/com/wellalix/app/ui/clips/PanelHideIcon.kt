/*
 * Close icon slot with "Скрыть" as its accessibility description, tinted with the theme's
 * onSurfaceVariant.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Uses the same vector as clearQueryIcon; only the description and tint differ.
 */
internal val panelHideIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Close, "Скрыть", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
