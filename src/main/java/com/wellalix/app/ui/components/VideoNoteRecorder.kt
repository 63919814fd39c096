package com.wellalix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Fixed white tint: these icons ignore the theme's content colour in any theme.
 */
private val lambda_1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Удалить",
        tint = Color.White,
    )
}

private val lambda_2: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Закрыть",
        tint = Color.White,
    )
}

/**
 * Each icon carries its own contentDescription for screen readers.
 */
private val lambda_3: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.FlipCameraAndroid,
        contentDescription = "Камера",
        tint = Color.White,
    )
}
