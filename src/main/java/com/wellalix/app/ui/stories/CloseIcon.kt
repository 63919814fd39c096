/*
 * Shows a white close icon whose Russian label, meaning Close, is what screen readers announce.
 */
package com.wellalix.app.ui.stories

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun CloseIcon() {
    Icon(Icons.Default.Close, "Закрыть", tint = Color.White)
}
