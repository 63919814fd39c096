package com.wellalix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val lambda_1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Удалить",
        tint = Color.White,
    )
}

/**
 * AutoMirrored flips the send arrow in right-to-left layouts; the Delete icon above is not
 * mirrored.
 */
private val lambda_2: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = "Отправить",
        tint = Color.White,
    )
}
