/*
 * Builds a composable slot holding a back-arrow icon button whose click calls onBack.
 */
package com.wellalix.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal fun iconButtonContent(
    onBack: () -> Unit,
): @Composable () -> Unit = {
    IconButton(onClick = onBack) {
        // contentDescription is the label accessibility services read for the icon; this one is
        // Russian for "Back".
        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
    }
}
