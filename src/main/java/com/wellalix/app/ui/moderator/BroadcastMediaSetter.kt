/*
 * Copies each string passed to this callback into the shared broadcastMedia state.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

internal class BroadcastMediaSetter(
  private val broadcastMedia: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    broadcastMedia.value = it
  }
}
