/*
 * Provides the photo editor's white close icon, labelled "Отмена" for accessibility, as one shared
 * composable lambda that callers reuse.
 */
package com.wellalix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsPhotoEditor {
  internal val cancelIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Отмена", tint = Color.White)
  }
}
