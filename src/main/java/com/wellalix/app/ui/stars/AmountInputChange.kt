package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState

internal class AmountInputChange(
  private val amountTextState: MutableState<String>,
) : (String) -> Unit {
  // Keeps only digits, at most six of them.
  override fun invoke(text: String) {
    // Text like "1 000" becomes "1000", and six digits always fit an Int.
    amountTextState.value = text.filter { ch -> ch.isDigit() }.take(6)
  }
}
