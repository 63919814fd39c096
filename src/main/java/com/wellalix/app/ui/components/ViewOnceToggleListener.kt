/*
 * Writes each new checked value from the switch straight into the shared view-once state.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

/**
 * Переключает флаг «view once».
 */
internal class ViewOnceToggleListener(
  private val viewOnce: MutableState<Boolean>,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
    viewOnce.value = checked
  }
}
