/*
 * Bold RowScope label "Поделиться", usable as a button's content slot.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * No color is given, so the text takes the surrounding content color.
 */
internal val filmShareLabel: @Composable (RowScope.() -> Unit) = { Text("Поделиться", fontWeight = FontWeight.Bold) }
