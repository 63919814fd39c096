/*
 * Holds the media viewer's cancel and send icons and its caption placeholder, each as one shared
 * composable lambda.
 */
package com.wellalix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsMediaViewer {
  internal val cancelIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Close, contentDescription = "Отмена", tint = Color.White)
  }


  /**
   * Uses a fixed ARGB color, not a theme color, so the placeholder does not change with the theme.
   */
  internal val captionPlaceholder: @Composable () -> Unit = {
      Text(text = "Добавьте подпись…", color = Color(0xFF8B9BAB))
  }


  /**
   * The AutoMirrored icon flips in right-to-left layouts, and "Отправить" is the label
   * accessibility services read.
   */
  internal val sendIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = Color.White)
  }


}
