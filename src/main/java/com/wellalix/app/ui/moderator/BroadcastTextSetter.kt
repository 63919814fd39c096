/*
 * Copies each string passed to this callback into the shared broadcastText state.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

internal class BroadcastTextSetter(
  private val broadcastText: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    broadcastText.value = it
  }
}
