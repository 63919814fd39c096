/*
 * Draws the auto-mirrored back arrow, which flips in right-to-left layouts, with a Russian
 * accessibility description.
 */
package com.wellalix.app.ui.group

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun CreateGroupBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
}
