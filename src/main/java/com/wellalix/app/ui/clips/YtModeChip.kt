/*
 * Immutable chip value of id, label, icon and color, equal when all four match.
 */
package com.wellalix.app.ui.clips

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class YtModeChip(val id: String, val label: String, val icon: ImageVector, val color: Color)
