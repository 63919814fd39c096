/*
 * Supplies button content whose text shows a sending label while the shared busy flag is true.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class GiftSendButtonLabel(private val busy: MutableState<Boolean>) {
  /**
   * Reading busy.value during composition makes the label recompose when the flag changes.
   */
  val content: @Composable RowScope.() -> Unit = {
    Text(if (busy.value) "Отправка…" else "Отправить подарок")
  }
}
