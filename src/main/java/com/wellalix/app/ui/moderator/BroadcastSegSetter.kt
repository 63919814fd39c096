/*
 * Copies each string passed to this callback into the shared broadcastSeg state.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

internal class BroadcastSegSetter(
  private val broadcastSeg: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    broadcastSeg.value = it
  }
}
