/*
 * Holds one chip's id, label, vector icon and color; equality compares all four fields.
 */
package com.wellalix.app.ui.clips

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class YtCatChip(val id: String, val label: String, val icon: ImageVector, val color: Color)
