package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.wellalix.app.ui.theme.brandAccent

/**
 * contentDescription "Предыдущий" is what accessibility services read; tint fixed to brandAccent.
 */
internal val previousTrackIcon: @Composable (() -> Unit) = { Icon(Icons.Filled.SkipPrevious, "Предыдущий", tint = brandAccent) }
