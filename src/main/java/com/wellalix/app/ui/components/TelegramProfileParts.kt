package com.wellalix.app.ui.components

import androidx.compose.runtime.Composable

// Intentionally empty composable content.
private val lambda_1: @Composable () -> Unit = {
}
