/*
 * Supplies the white close icon for the full-screen video note viewer. Accessibility services
 * announce its label "Закрыть".
 */
package com.wellalix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsFullScreenVideoNoteViewer {
  internal val closeIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
  }


}
