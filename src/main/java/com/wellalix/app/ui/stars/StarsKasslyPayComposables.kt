/*
 * Provides a white auto-mirrored back-arrow icon lambda whose content description is "Назад".
 */
package com.wellalix.app.ui.stars

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * AutoMirrored flips the arrow in right-to-left layouts.
 */
internal val BackIcon: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White) }
