/*
 * Bold RowScope label "Понятно", usable as a button's content slot.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * The color is a fixed ARGB literal, so it does not change with MaterialTheme colors.
 */
internal val gotItLabel: @Composable (RowScope.() -> Unit) = { Text("Понятно", color = Color(0xFFFC3F1D), fontWeight = FontWeight.Bold) }
