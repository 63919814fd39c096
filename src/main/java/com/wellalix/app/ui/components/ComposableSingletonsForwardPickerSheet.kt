/*
 * Provides fixed composable lambdas for the forward picker sheet: a chat-search placeholder with
 * its icon, and a placeholder for the optional comment. Each reads onSurfaceVariant from the
 * MaterialTheme in effect where it is composed.
 */
package com.wellalix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsForwardPickerSheet {
  internal val chatSearchPlaceholder: @Composable () -> Unit = {
      Text(text = "Поиск чата", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }


  /**
   * A null contentDescription means screen readers skip this icon.
   */
  internal val searchIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Search, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }


  internal val commentPlaceholder: @Composable () -> Unit = {
      Text(text = "Комментарий (необязательно)", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }


}
