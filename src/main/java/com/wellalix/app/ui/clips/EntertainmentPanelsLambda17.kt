package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.wellalix.app.ui.theme.BrandAccent

/**
 * contentDescription "Предыдущий" is what accessibility services read; tint fixed to BrandAccent.
 */
internal val EntertainmentPanelsLambda17: @Composable (() -> Unit) = { Icon(Icons.Filled.SkipPrevious, "Предыдущий", tint = BrandAccent) }
