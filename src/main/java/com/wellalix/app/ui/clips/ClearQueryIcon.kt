/*
 * Compose slot lambda that draws the Material Close icon, with "Закрыть" as its accessibility
 * content description.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val clearQueryIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Close, "Закрыть") }
