/*
 * Shows a white flip-camera icon whose Russian label, meaning Camera, is what screen readers
 * announce.
 */
package com.wellalix.app.ui.stories

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun FlipCameraIcon() {
    Icon(Icons.Default.FlipCameraAndroid, "Камера", tint = Color.White)
}
