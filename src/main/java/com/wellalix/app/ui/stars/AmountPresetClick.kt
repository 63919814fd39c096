/*
 * Click handler that overwrites the amount field's text with the preset number n as decimal text.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState

internal class AmountPresetClick(
  private val n: Int,
  private val amountTextState: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    amountTextState.value = n.toString()
  }
}
