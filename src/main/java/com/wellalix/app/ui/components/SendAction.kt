package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

/**
 * Кнопка «Отправить»: передаёт подпись после `trim()` и текущий флаг «view once».
 */
internal class SendAction(
  private val onSend: (String, Boolean) -> Unit,
  private val caption: MutableState<String>,
  private val viewOnce: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // Both states are read at click time, so the latest edits are sent; a whitespace-only caption
    // arrives as an empty string, while the field keeps the untrimmed text.
    onSend(caption.value.trim(), viewOnce.value)
  }
}
