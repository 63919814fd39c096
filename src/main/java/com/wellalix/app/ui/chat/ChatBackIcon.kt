/*
 * Holds a composable back arrow icon, 22 dp square, whose auto-mirrored vector flips for
 * right-to-left layouts; screen readers announce its Russian description.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ChatBackIcon {

    val backIcon: @Composable() () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
            modifier = Modifier.size(22.dp)
        )
    }
}
