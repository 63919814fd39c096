/*
 * Stores each caption edit cut to its first 1000 characters; shorter text stays unchanged.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

/**
 * Обрезает подпись до 1000 символов.
 */
internal class CaptionLimitListener(
  private val caption: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    caption.value = it.take(1000)
  }
}
