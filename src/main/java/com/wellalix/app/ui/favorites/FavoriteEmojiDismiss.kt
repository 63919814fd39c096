/*
 * Zero-argument callback that sets the shared showEmoji state to false.
 */
package com.wellalix.app.ui.favorites

private class FavoriteEmojiDismiss(
  private val showEmoji: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showEmoji.value = false
  }
}
